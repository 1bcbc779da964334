/*
 * Response holder with a code, a message and a type, plus a GuideLineInfo list that starts empty
 * and is filled after construction.
 */
package com.example.gnsslevel.InfoManage;

import java.util.ArrayList;
import java.util.List;

public class getWrokInfoResponse {
    public getWrokInfoResponse(String code,String msg,String type){
        this.code = code;
        this.msg = msg;
        data = new ArrayList<>();
        this.type = type;
    }
    public String code;
    public String msg;
    public List<GuideLineInfo> data;
    public String type;
}

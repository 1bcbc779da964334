/*
 * Callback delivering shared work details with a numeric shape list, or an error.
 */
package com.example.gnsslevel;

import java.util.List;

public interface IgetShareWorkInfo {
    void onGetShareWorkInfo(String projid,List<Double> shape,String userid,String starttime,String endtime,String lastEdit,String coord);
    void onGetShareWorkInfoFail(String error);
}

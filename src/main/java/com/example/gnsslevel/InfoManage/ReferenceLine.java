/*
 * Holds an ordered list of vec2 values, created empty and filled by callers.
 */
package com.example.gnsslevel.InfoManage;

import com.example.gnsslevel.Util.vec2;

import java.util.ArrayList;
import java.util.List;

public class ReferenceLine {
    public List<vec2> refLine;
    public ReferenceLine(){
        refLine = new ArrayList<>();
    }
}

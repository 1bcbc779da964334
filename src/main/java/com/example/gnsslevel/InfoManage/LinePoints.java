/*
 * Holds a growable list of double arrays, created empty so callers can append at once.
 */
package com.example.gnsslevel.InfoManage;

import java.util.ArrayList;
import java.util.List;

public class LinePoints {
    public List<double[]> point;
    public LinePoints(){
        point = new ArrayList<>();
    }
}

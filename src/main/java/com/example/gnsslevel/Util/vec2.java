/*
 * A 2D point or vector in easting and northing, with its own length, distance to another point and
 * squared length.
 */
package com.example.gnsslevel.Util;

public class vec2 {
    public double easting;
    public  double northing;

    public vec2(double easting, double northing )
    {
        this.easting = easting;
        this.northing = northing;
    }

    /**
     * 获取模长
     */
    public  double GetLength(){
        return  Math.sqrt(easting*easting + northing*northing);
    }

    /**
     * 获取两点间距离
     */
    public  double GetLength(vec2 pos_T)
    {
        // Euclidean distance, so swapping the two points gives the same value.
        return  Math.sqrt(Math.pow(easting - pos_T.easting, 2) + Math.pow(northing - pos_T.northing, 2));
    }
    /**
     * 获取模长平方
     */
    public  double GetLengthSquared(){
        return easting*easting + northing*northing;
    }
}

package com.example.gnsslevel.Util;

/**
 * A grid cell index with public, mutable fields.
 */
public class MyPoint {
    public int x;
    public int y;

    public MyPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

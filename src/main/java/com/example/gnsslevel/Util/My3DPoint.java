package com.example.gnsslevel.Util;

/**
 * A grid cell index with its height, public and mutable.
 */
public class My3DPoint {
    public int x;
    public int y;
    public float z;

    public My3DPoint(int x, int y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

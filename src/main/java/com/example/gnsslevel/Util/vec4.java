package com.example.gnsslevel.Util;

/**
 * A point as the IMU board takes it (FMIMUHelper.setABPoint), public and mutable, in the units of
 * dE0_DATA: lon and lat in degrees x 10000000, alt in cm. ah is A_h, sent as a plain float (the
 * board reports it x 1000 in dE0_DATA).
 */
public class vec4 {
    public int lon;
    public int lat;
    public int alt;
    public float ah;

    public vec4(int lon, int lat, int alt, float ah)
    {
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
        this.ah = ah;
    }
}

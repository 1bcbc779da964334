package com.example.gnsslevel.Util;

/**
 * Planar easting/northing with a third value, public and mutable. Callers keep the height in
 * heading.
 */
public class vec3 {
    public double easting;
    public double northing;
    public double heading;

    public vec3(double easting, double northing, double heading)
    {
        this.easting = easting;
        this.northing = northing;
        this.heading = heading;
    }
}

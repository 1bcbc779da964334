/*
 * Holds the four corners A to D of a quadrilateral and three flat parameters, and tests whether a
 * point lies inside using cross-product signs. The setters copy coordinates into their own vec2
 * objects. The getters return those same objects, so changes made through them alter the stored
 * corners.
 */
package com.example.gnsslevel;

import com.example.gnsslevel.Util.vec2;

public class MyFlatUtils {
    /**
     * All corners start at the origin. Until they are set, every cross product is 0 and
     * isPointInThisFlat returns true for any point.
     */
    private vec2 gPA = new vec2(0,0),gPB = new vec2(0,0),gPC = new vec2(0,0),gPD = new vec2(0,0);
    private double gFlatParaA,gFlatParaB;
    /**
     * Unlike A and B, C is a boxed Double and stays null until set.
     */
    private Double gFlatParaC;

    public MyFlatUtils() {

    }

    public void setgFlatParaA(double gFlatParaA) {
        this.gFlatParaA = gFlatParaA;
    }

    public void setgFlatParaB(double gFlatParaB) {
        this.gFlatParaB = gFlatParaB;
    }

    public void setgFlatParaC(Double gFlatParaC) {
        this.gFlatParaC = gFlatParaC;
    }

    public double getgFlatParaA() {
        return gFlatParaA;
    }

    public double getgFlatParaB() {
        return gFlatParaB;
    }

    public Double getgFlatParaC() {
        return gFlatParaC;
    }

    public vec2 getgPA() {
        return gPA;
    }

    public vec2 getgPB() {
        return gPB;
    }

    public vec2 getgPC() {
        return gPC;
    }

    public vec2 getgPD() {
        return gPD;
    }

    public void setgPA(vec2  xy) {
        this.gPA.easting = xy.easting;
        this.gPA.northing = xy.northing;
    }

    public void setgPB(vec2  xy) {
        this.gPB.easting = xy.easting;
        this.gPB.northing = xy.northing;
    }

    public void setgPC(vec2  xy) {
        this.gPC.easting = xy.easting;
        this.gPC.northing = xy.northing;
    }

    public void setgPD(vec2  xy) {
        this.gPD.easting = xy.easting;
        this.gPD.northing = xy.northing;
    }

    /**
     * A point is inside when it is on matching sides of edges AB and CD and of BC and DA; zero
     * counts, so points on an edge are inside. Example: for square (0,0),(1,0),(1,1),(0,1), point
     * (2,0.5) gives c = -1 and d = 2, so it is outside.
     */
    public boolean isPointInThisFlat(vec2 xy){
        double a,b,c,d;
        a = GetCross(gPA,gPB,xy);
        b = GetCross(gPC,gPD,xy);
        c = GetCross(gPB,gPC,xy);
        d = GetCross(gPD,gPA,xy);

        if((a*b >= 0) && (c*d >= 0))
            return true;
        return false;
    }
    /**
     * z of (p2-p1)×(p-p1); it is positive when p lies left of the direction p1→p2.
     */
    private double GetCross(vec2 p1,vec2 p2,vec2 p)
    {
        return (p2.easting-p1.easting)*(p.northing-p1.northing)-(p.easting-p1.easting)*(p2.northing-p1.northing);
    }
}

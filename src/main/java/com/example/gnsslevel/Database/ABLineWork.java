/*
 * Plain record for one abLineWork row. DBManager.add writes the constructor's fields, while _id,
 * area and endTime are filled in later by SQLite or by updates and are read back by query.
 */
package com.example.gnsslevel.Database;

public class ABLineWork {
    public ABLineWork(){}
    public ABLineWork(String uid, String name, double averageHeight, double flatA, double flatB, double flatC, int flatMode,String startTime){
        this.uid = uid;
        this.name = name;
        this.averageHeight = averageHeight;
        this.flatA = flatA;
        this.flatB = flatB;
        this.flatC = flatC;
        this.flatMode = flatMode;
        this.startTime = startTime;
    }
    /**
     * SQLite assigns this, because add() inserts null in its place, so a value set here is not
     * stored on insert.
     */
    public int _id;
    public String name;
    public double averageHeight;
    public double flatA;
    public double flatB;
    public double flatC;
    public int flatMode;
    public double area;
    public String startTime;
    public String endTime;
    public String uid;
}

/*
 * Process-wide static settings with no methods, read and written directly by other classes. They
 * cover collection start and end flags, valve directions and up/down strength and time for the
 * left and right sides, shift step and dead band. They also cover slope points A, B and C with
 * heights, coordinates and distances, average and offset heights, and the flat coefficients.
 */
package com.example.gnsslevel;

public class GnssLevelPara {
    /**
     * Booleans start false and numbers start at zero until another class assigns them.
     */
    static public boolean gStartCollect = false;
    static public boolean gEndCollect = false;
    static public boolean gValvOrientionIsForward = false;
    static public boolean gRightValvOrientionIsForward = false;

    static public int gUpStrength = 0;
    static public int gUpTime = 0;
    static public int gDownStrength = 0;
    static public int gDownTime = 0;
    static public int gRightUpStrength = 0;
    static public int gRightUpTime = 0;
    static public int gRightDownStrength = 0;
    static public int gRightDownTime = 0;
    static public int gShiftStep = 0;
    static public int gDeadBand = 0;

    static public float gShovelHeight = 0;
    static public float gSlopAB = 0;
    static public float gSlopBC = 0;
    static public double gSlopAHeight = 0.0;
    static public double gSlopBHeight = 0.0;
    static public double gSlopCHeight = 0.0;
    static public double gSlopAX = 0.0, gSlopAY = 0.0;
    static public double gSlopBX = 0.0, gSlopBY = 0.0;
    static public double gSlopCX = 0.0, gSlopCY = 0.0;
    static public double gABDis = 0.0, gBCDis = 0.0;
    static public double gAverageHeight = 0.0;
    static public double gOffsetHeight = 0.0;

    /**
     * Three flat coefficients, stored as given; nothing in this class computes them.
     */
    static public double gFlatA = 0.0, gFlatB = 0.0, gFlatC = 0.0;

    //铲斗模式
    static public byte gCollectMode = 0;
    static public byte gFlatMode = 0;
}

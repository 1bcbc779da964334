/*
 * Process-wide settings held in mutable static fields that other classes read and write directly,
 * with no locking. Lookup tables for height-offset display and radio protocols sit beside them.
 * Loading this class reads string resources through ShtbApplication.getInstance(), so it must not
 * be touched before the application's onCreate has stored that instance.
 */
package com.example.gnsslevel;

import android.graphics.Color;

public class SysPara {

    public static int gTread = 1500;            // 轮距
    public static int gWheelRadius = 500;      // 车轮半径

    public static int gP00 = 0x00;
    public static int gP05 = 0x00;

    public static final int gGnssSourceIsExtre = 0;                                 // GNSS源是外接RTK
    public static final int gGnssSourceIsInna = 1;                                  // GNSS源是内置电台
    public static final int gGnssSourceIsIMU = 2;
    /**
     * Starts at 0, the same value as gGnssSourceIsExtre.
     */
    public static int gGNSSSource = 0;
    public static int gAreaUnit = 0;
    public static float gPrice = 0.0f;

    public static int gAreaMeathed = 0;


    public static int gCenterOff = 0;       // 中心偏 1:左偏  0:右偏

    public static float gToolWidth = 0;  // 工具幅宽
    public static float gToolOff = 0;       // 工具偏  >=0:由理论线向左偏，否则:由理论线向右偏
    public static int gToolOffIsLeft = 0;   // 工具偏方向 0:左偏  1:右偏 (gToolOff 的符号由它决定)
    public static float gBaseDis = 0;  // 基站距离
    public static int gAlxeBase = 2000;    // 轴距

    public static int gAntannaHeight = 0;
    public static int gHeightOffSize = 0;
    public static int gHeightOffColor = 0;

    /**
     * gHeightOffColors, gHeightOffTextColors and gHeightOffSizes are parallel six-entry arrays:
     * position 0 pairs the localized black name with Color.BLACK and 70, position 5 the orange
     * name with the ARGB value 0xFFFF6100 and 170.
     */
    public static String[] gHeightOffColors = {ShtbApplication.getInstance().getResources().getString(R.string.black),
            ShtbApplication.getInstance().getResources().getString(R.string.red),
            ShtbApplication.getInstance().getResources().getString(R.string.green),
            ShtbApplication.getInstance().getResources().getString(R.string.yellow),
            ShtbApplication.getInstance().getResources().getString(R.string.blue),
            ShtbApplication.getInstance().getResources().getString(R.string.orange)};
    public static int[] gHeightOffTextColors = {Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, 0xFFFF6100};
    public static int[] gHeightOffSizes = {70, 90, 110, 130, 150, 170};
    /**
     * These labels are fixed Chinese text, not resources, so they stay untranslated whatever
     * gSysLanguage selects.
     */
    public static String[] gStructures = new String[]
            {"单接收机", "双接收机", "带推板"
            };

    public static int gSysStructure = 0;
    public static int gRtkSource = 0;            // rtk源 0:extre  1:inna
    public static int gNtripSource = 0;          // 差分源 0:extre  1:inna
    public static int gPioltMode = 0;            // 驾驶模式  0:前轮驱动  1:后轮驱动

    public static boolean gHasInnaRadio = false;           // 是否有内置电台
    public static boolean gHasCamera = false;             // 是否有摄像头

    public static int gLinesNum = 0;

    public static boolean gHeightOffGaoIsPlus = false;
    public static float gLeftRightHeightOffset = 0;

    public static int gSysLanguage = 0;
    public static boolean gIsAudio = false;

    public static boolean gIsBackToABLine = false;
    public static boolean gHasTitle = false;
    public static boolean gHasTitleControl = false;
    public static float gTitleLeft = 0.0f;      // 左坡度
    public static float gTitleZero = 0.0f;       // 零线度
    public static float gTitleRight = 0.0f;     // 右坡度
    public static float gDeadBandTitle = 2.0f;   // 倾斜角死区

    public static final float gMINFLOATVALUE = 0.000001f;    // 数据接近0的情况下，数值

    /**
     * The factory NTRIP strings start as null, not empty, while the port starts at 0.
     */
    public static String gFactoryNtripIp;
    public static String gFactoryNtripUserName;
    public static String gFactoryNtripPassword;
    public static int gFactoryNtripPort = 0;
    public static String gFactoryNtripMountPoint;

    /**
     * Eleven names with UNKNOWN at index 0; gSC60RadioProtocols below holds eight in another
     * order, so one index names different protocols in the two tables (index 5 is GEOTALK here,
     * SOUTH there).
     */
    public static String[] gRadioProtocols = {"UNKNOWN", "TRIMTALK", "TRIMMK3", "SOUTH", "TRANSEOT", "GEOTALK", "GEOMK3", "SATEL", "HITARGET", "HZSZ", "HZSZT1"};

    // sc60: 瑞得  "UNKNOWN", "TRIMTALK", "TRIMMK3"
    // sc60: 汇图   "TT450S"
    // sc60: 金微力 TRSNEOT
    // sc60: 克莱斯  SOUTH
    // sc60: 中海达   HUACE
    // sc60: 信和泰  SATEL
    public static String[] gSC60RadioProtocols = {"UNKNOWN", "TRIMTALK", "TRIMMK3", "TT450S", "TRANSEOT", "SOUTH", "HUACE", "SATEL"};
}

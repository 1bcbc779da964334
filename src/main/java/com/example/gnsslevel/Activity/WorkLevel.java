package com.example.gnsslevel.Activity;

import android.content.Context;

import com.example.gnsslevel.Database.ABLineWork;
import com.example.gnsslevel.Database.DBManager;
import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.LED.SystemIO;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.Measure.MeasureComplete;
import com.example.gnsslevel.Measure.measureUtils;
import com.example.gnsslevel.MyFlatUtils;
import com.example.gnsslevel.R;
import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.BackCoverInfo;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.vec2;
import com.example.gnsslevel.Util.vec3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The main screen's levelling: the design height at the current position, the blade's deviation
 * from it, the valve command sent by the controller timer, the point collection for a base height
 * and the current work (area, plane) kept through DBManager.
 * Units: heights in m; GnssLevelPara.gDeadBand and gShiftStep in mm; valve strengths in % and
 * times in ms as LevelSettingActivity takes them.
 */
public class WorkLevel {
    private static final String TAG = "workLevel";

    // blade height minus design height in m at the last fixed position; NaN without a fix or design
    public static volatile double gDeviation = Double.NaN;
    // handle key "auto/manual": false holds the valves unless a key or a test drives them
    public static volatile boolean gAutoLevel = true;
    // one pulse asked by a handle key, with gTestOff's meaning: +1 lower, -1 raise
    public static volatile int gManualOff = 0;
    // local origin of the work map (first fixed position), so GLRender's floats stay small
    public static double gOriginX, gOriginY;
    private static boolean gHasOrigin;

    // points collected while GnssLevelPara.gStartCollect: easting, northing, ground height
    static final List<vec3> gCollectList = Collections.synchronizedList(new ArrayList<vec3>());
    private static boolean gCollecting;

    // the work being done; null until one is started or continued
    static ABLineWork gCurWork;
    private static double gLastX = Double.NaN, gLastY;
    private static long gLastSave;

    //---------------------------------------------------------------------------------------------
    // design surface and deviation

    /**
     * Design height at (x, y) by GnssLevelPara.gFlatMode: 0 the collected base height, 1 and 2 the
     * plane gFlatA..C, 3 whichever of the two dual-slope planes holds the point; shifted by the
     * handle keys' gOffsetHeight. NaN while no surface is established or outside the dual planes.
     */
    public static double designHeight(double x, double y) {
        if (!GnssLevelPara.gEndCollect) {
            return Double.NaN;
        }
        double z;
        switch (GnssLevelPara.gFlatMode) {
            case 0:
                z = GnssLevelPara.gAverageHeight;
                break;
            case 1:
            case 2:
                z = GnssLevelPara.gFlatA * x + GnssLevelPara.gFlatB * y + GnssLevelPara.gFlatC;
                break;
            case 3:
                vec2 p = new vec2(x, y);
                MyFlatUtils flat = WorkActivity.gMyABFlat.isPointInThisFlat(p) ? WorkActivity.gMyABFlat
                        : WorkActivity.gMyBCFlat.isPointInThisFlat(p) ? WorkActivity.gMyBCFlat : null;
                if (flat == null || flat.getgFlatParaC() == null) {
                    return Double.NaN;
                }
                z = flat.getgFlatParaA() * x + flat.getgFlatParaB() * y + flat.getgFlatParaC();
                break;
            default:
                return Double.NaN;
        }
        return z + GnssLevelPara.gOffsetHeight;
    }

    /**
     * Deviation class as measureUtils colours the field (and GLRender the strips): 1 far below,
     * 2 below, 3 within 3 cm, 4 above, 5 far above the design (±3 and ±10 cm); 0 without one.
     */
    public static int deviationClass() {
        double cm = gDeviation * 100;
        if (Double.isNaN(cm)) {
            return 0;
        }
        return cm <= -10 ? 1 : cm <= -3 ? 2 : cm < 3 ? 3 : cm < 10 ? 4 : 5;
    }

    /**
     * Called by the receiver port with each position (reader thread). The planes and the base
     * height are heights of the receiver with the blade on the ground, so the blade's deviation is
     * the receiver height minus the design height. Points collected for a base height are taken
     * with the blade raised by FlatBaseHeightAround's measured gShovelHeight (0 otherwise).
     */
    static void onPosition(LocationInfo loc) {
        double x = loc.getX(), y = loc.getY(), h = loc.getHeight();
        if (!WorkActivity.gGNSSFixed) {
            gDeviation = Double.NaN;
            return;
        }
        gDeviation = h - designHeight(x, y);
        if (!gHasOrigin) {
            gOriginX = x;
            gOriginY = y;
            gHasOrigin = true;
        }
        if (GnssLevelPara.gStartCollect) {
            if (!gCollecting) {
                gCollectList.clear();
            }
            gCollectList.add(new vec3(x, y, h - GnssLevelPara.gShovelHeight));
        }
        gCollecting = GnssLevelPara.gStartCollect;
        WorkDevices.postMain(backCover(x, y, loc.getOritation()));

        // the area grows by the tool width over the distance worked
        if (gCurWork != null && GnssLevelPara.gEndCollect && !Double.isNaN(gLastX)) {
            WorkActivity.gArea += SysPara.gToolWidth * (float) Math.hypot(x - gLastX, y - gLastY);
            if (System.currentTimeMillis() - gLastSave > 10000) {
                gLastSave = System.currentTimeMillis();
                saveAreaAndTime(ShtbApplication.getContext());
            }
        }
        gLastX = x;
        gLastY = y;
    }

    /**
     * The two ends of the implement's rear edge: gToolWidth wide, centred gToolOff to the left of
     * the receiver (right when negative), across the heading (degrees from north, clockwise).
     */
    static BackCoverInfo backCover(double x, double y, double bearing) {
        double rx = Math.cos(Math.toRadians(bearing)), ry = -Math.sin(Math.toRadians(bearing));
        double cx = x - rx * SysPara.gToolOff, cy = y - ry * SysPara.gToolOff;
        double half = SysPara.gToolWidth / 2.0;
        return new BackCoverInfo(new vec2(cx - rx * half, cy - ry * half), new vec2(cx + rx * half, cy + ry * half));
    }

    //---------------------------------------------------------------------------------------------
    // valves

    /**
     * The valve command for the controller timer: {left action, strength %, pulse ms, right action,
     * strength %, pulse ms}, action 0 hold, 1 lower, 2 raise. ValvTest's and FlatBaseHeightAround's
     * gTestValv/gTestOff drive the blade directly; otherwise a handle-key pulse, or (automatic mode)
     * the deviation outside the deadband. The right valve follows the right side's deviation
     * (gLeftRightHeightOffset below the left) with dual receivers, or the tilt sensor when tilt
     * control is on. Each orientation flag set false swaps its valve's lower and raise outputs.
     */
    public static int[] valveCommand() {
        boolean dual = SysPara.gSysStructure == 1;
        int left, right = 0;
        if (WorkActivity.gTestValv || gManualOff != 0) {
            left = WorkActivity.gTestValv ? WorkActivity.gTestOff : gManualOff;
            gManualOff = 0;
            right = dual ? left : 0;
        } else {
            double band = GnssLevelPara.gDeadBand / 1000.0;
            double d = gAutoLevel ? gDeviation : Double.NaN;
            left = side(d, band);
            if (dual) {
                right = side(d - SysPara.gLeftRightHeightOffset, band);
            } else if (SysPara.gHasTitleControl && WorkActivity.gTitleIsOk && !Double.isNaN(d)) {
                // the blade tilts toward the side calibrated as gTitleRight: raise the right side
                float tilt = WorkActivity.gOrigenTitleValue - SysPara.gTitleZero;
                int toRight = Math.signum(tilt) == Math.signum(SysPara.gTitleRight - SysPara.gTitleZero) ? -1 : 1;
                right = Math.abs(tilt) <= SysPara.gDeadBandTitle ? 0 : toRight;
            }
        }
        int[] l = valve(left, GnssLevelPara.gUpStrength, GnssLevelPara.gUpTime, GnssLevelPara.gDownStrength,
                GnssLevelPara.gDownTime, GnssLevelPara.gValvOrientionIsForward);
        int[] r = valve(right, GnssLevelPara.gRightUpStrength, GnssLevelPara.gRightUpTime,
                GnssLevelPara.gRightDownStrength, GnssLevelPara.gRightDownTime, GnssLevelPara.gRightValvOrientionIsForward);
        return new int[]{l[0], l[1], l[2], r[0], r[1], r[2]};
    }

    // +1 above the band (lower the blade), -1 below it (raise), 0 inside it or without a deviation
    private static int side(double d, double band) {
        return d > band ? 1 : d < -band ? -1 : 0;
    }

    private static int[] valve(int off, int upStrength, int upTime, int downStrength, int downTime, boolean forward) {
        if (off == 0) {
            return new int[3];
        }
        int action = off > 0 ? 1 : 2;
        return new int[]{forward ? action : 3 - action, off > 0 ? downStrength : upStrength, off > 0 ? downTime : upTime};
    }

    /**
     * A handle key reported by the controller runs the function HandleSet chose for it (index into
     * WorkActivity.gKeyFuncStr): 1 auto/manual, 2/3 design surface up/down by gShiftStep, 4/5 one
     * raise/lower pulse of the blade.
     */
    static void onHandleKey(int key) {
        if (key < 0 || key >= WorkActivity.gKeyFuncIndex.length) {
            return;
        }
        switch (WorkActivity.gKeyFuncIndex[key]) {
            case 1:
                gAutoLevel = !gAutoLevel;
                break;
            case 2:
                GnssLevelPara.gOffsetHeight += GnssLevelPara.gShiftStep / 1000.0;
                break;
            case 3:
                GnssLevelPara.gOffsetHeight -= GnssLevelPara.gShiftStep / 1000.0;
                break;
            case 4:
                gManualOff = -1;
                break;
            case 5:
                gManualOff = 1;
                break;
        }
        LogUtil.i(TAG, "key " + key + " auto " + gAutoLevel + " offset " + GnssLevelPara.gOffsetHeight);
    }

    //---------------------------------------------------------------------------------------------
    // LED bar

    /**
     * The LED bar (SystemIO) after each position, the project's own reading of its three groups:
     * upLights with the blade within the deadband (on grade); outside it leftLights with the blade
     * below the design and rightLights above it, swapped when PioltPara's light orientation points
     * back to the line (SysPara.gIsBackToABLine: the lights show the way to go, not where the blade
     * is); all dark without a deviation. SystemIO writes only after a read (getAllLight). UI thread.
     */
    static void showLights() {
        int side = side(gDeviation, GnssLevelPara.gDeadBand / 1000.0);
        int[] on = Double.isNaN(gDeviation) ? null : side == 0 ? SystemIO.upLights
                : (side > 0) != SysPara.gIsBackToABLine ? SystemIO.rightLights : SystemIO.leftLights;
        for (int[] group : new int[][]{SystemIO.upLights, SystemIO.leftLights, SystemIO.rightLights}) {
            for (int n : group) {
                if (group != on) {
                    SystemIO.setLightOff(n);
                }
            }
        }
        for (int n : on == null ? new int[0] : on) {
            SystemIO.setLightOn(n);
        }
    }

    //---------------------------------------------------------------------------------------------
    // base height collection

    /**
     * At the end of a base-height collection: the base height is the mean ground height of the
     * collected points (mode 0), shown in a tip; after a drive around the field (around) measureUtils
     * also grids the field from them. Without points the collection is refused. UI thread.
     */
    static void endCollect(Context ctx, boolean around) {
        List<vec3> points = new ArrayList<>(gCollectList);
        if (points.isEmpty()) {
            GnssLevelPara.gEndCollect = false;
            WorkActivity.showTipDialog(ctx.getResources().getString(R.string.no_collect_data), ctx);
            return;
        }
        double sum = 0;
        for (vec3 p : points) {
            sum += p.heading;
        }
        GnssLevelPara.gAverageHeight = sum / points.size();
        GnssLevelPara.gFlatMode = 0;
        WorkActivity.showTipDialog(String.format(Locale.ENGLISH, ctx.getResources().getString(R.string.work_base_height_set),
                GnssLevelPara.gAverageHeight, points.size()), ctx);
        if (around) {
            measureUtils measure = new measureUtils(ctx, new MeasureComplete() {
                @Override
                public void onMeasureComplte() {
                }

                @Override
                public void onCalcVolumeComplte(float volume) {
                }
            });
            for (vec3 p : points) {
                measure.collectList.add(new vec3(p.easting - points.get(0).easting, p.northing - points.get(0).northing, p.heading));
            }
            measure.setgAverageHeight((float) GnssLevelPara.gAverageHeight);
            measure.calcFieldElv();
        }
    }

    //---------------------------------------------------------------------------------------------
    // works (DBManager)

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** A new work with the current design surface; it is stored at once. */
    static void startNewWork(Context ctx) {
        endWork(ctx);
        String start = now();
        gCurWork = new ABLineWork(UUID.randomUUID().toString(), start, GnssLevelPara.gAverageHeight, GnssLevelPara.gFlatA,
                GnssLevelPara.gFlatB, GnssLevelPara.gFlatC, GnssLevelPara.gFlatMode, start);
        WorkActivity.gArea = 0;
        DBManager db = new DBManager(ctx);
        db.add(Collections.singletonList(gCurWork));
        db.closeDB();
    }

    /** Continues the work at position index of DBManager.query(), restoring its surface and area. */
    static void continueOldWork(Context ctx, int index) {
        DBManager db = new DBManager(ctx);
        List<ABLineWork> works = db.query();
        db.closeDB();
        if (index < 0 || index >= works.size()) {
            return;
        }
        endWork(ctx);
        gCurWork = works.get(index);
        GnssLevelPara.gAverageHeight = gCurWork.averageHeight;
        GnssLevelPara.gFlatA = gCurWork.flatA;
        GnssLevelPara.gFlatB = gCurWork.flatB;
        GnssLevelPara.gFlatC = gCurWork.flatC;
        GnssLevelPara.gFlatMode = (byte) gCurWork.flatMode;
        GnssLevelPara.gEndCollect = true;
        WorkActivity.gArea = (float) gCurWork.area;
    }

    /** A new surface for the current work replaces its stored row (same uid), keeping area and times. */
    static void storePlane(Context ctx) {
        if (gCurWork == null) {
            return;
        }
        gCurWork.averageHeight = GnssLevelPara.gAverageHeight;
        gCurWork.flatA = GnssLevelPara.gFlatA;
        gCurWork.flatB = GnssLevelPara.gFlatB;
        gCurWork.flatC = GnssLevelPara.gFlatC;
        gCurWork.flatMode = GnssLevelPara.gFlatMode;
        DBManager db = new DBManager(ctx);
        db.deleteOldabLineWork(gCurWork);
        db.add(Collections.singletonList(gCurWork));
        db.closeDB();
        saveAreaAndTime(ctx);
    }

    static void saveAreaAndTime(Context ctx) {
        ABLineWork work = gCurWork;
        if (work == null) {
            return;
        }
        work.area = WorkActivity.gArea;
        work.endTime = now();
        DBManager db = new DBManager(ctx);
        db.updateAreaAndTime(work);
        db.closeDB();
    }

    // the current work ends when another one starts, with its area and end time saved
    private static void endWork(Context ctx) {
        saveAreaAndTime(ctx);
        gCurWork = null;
    }
}

package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.gnsslevel.CameraPreview;
import com.example.gnsslevel.CollectionDataUtil;
import com.example.gnsslevel.Database.SHTBServerGoods;
import com.example.gnsslevel.GnssFragment;
import com.example.gnsslevel.GLRender;
import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.IgetOnlineWork;
import com.example.gnsslevel.IgetPayInfo;
import com.example.gnsslevel.IgetPayResult;
import com.example.gnsslevel.IgetSHTBServerGoods;
import com.example.gnsslevel.IgetShareCode;
import com.example.gnsslevel.IgetShareWorkInfo;
import com.example.gnsslevel.IgetSystemInformation;
import com.example.gnsslevel.LED.SystemIO;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.MyFlatUtils;
import com.example.gnsslevel.R;
import com.example.gnsslevel.RestartAPP.killSelfService;
import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.BackCoverInfo;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.example.gnsslevel.Util.vec2;
import com.example.gnsslevel.baseFragment;
import com.example.gnsslevel.legendFragment;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;
import com.example.gnsslevel.netConnect.ReqCallBack;
import com.example.gnsslevel.netConnect.RequestManager;
import com.example.gnsslevel.Constans;
import com.example.gnsslevel.Database.ABLineWork;
import com.example.gnsslevel.Database.DBManager;
import com.example.gnsslevel.InfoManage.GuideLineInfo;
import com.example.gnsslevel.InfoManage.ParaByMqtt;
import com.example.gnsslevel.InfoManage.getWrokInfoResponse;
import com.example.gnsslevel.MQTT.Api;
import com.example.gnsslevel.MQTT.MqttClient;
import com.example.gnsslevel.SystemInformation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main screen and launcher: the work map (GLRender in a GLSurfaceView), the receiver status, the
 * design surface and the height deviation, the three info fragments, and the buttons that open the
 * menu, the field list, the plane screens and the online works.
 * The other screens only ever use WorkActivity.member, so all shared state here is static.
 * The device ports run in WorkDevices (receiver, controller, inner radio; the ttys are chosen here in
 * choosePorts) and the levelling, collection and works in WorkLevel; this class loads the settings,
 * shows the position and deviation and acts on the other screens' requests. The seven server calls (filling gWorkList, gSHTBGoodsArray and gServergoodsList) and the parameter upload over MQTT are at the end.
 */
public class WorkActivity extends BaseActivity {

    private static final String TAG = "workActivity";

    // Request codes of the screens opened for a result.
    public static final int REQUEST_FIELD = 1;
    public static final int REQUEST_SINGLE_SLOP = 2;
    public static final int REQUEST_BASE_HEIGHT = 3;
    public static final int REQUEST_DUAL_SLOP = 4;
    public static final int REQUEST_FLAT_BASE_HEIGHT = 5;
    public static final int REQUEST_FLAT_BASE_HEIGHT_AROUND = 6;
    // Result codes those screens set: FieldActivity's Exit button, and a plane or base height
    // established by SingleSlopSet, SetBaseHeight, SetDualSlop, FlatBaseHeight, FlatBaseHeightAround.
    public static final int RESULT_FIELD_EXIT = 1;
    public static final int RESULT_PLANE_SET = 3;

    //---------------------------------------------------------------------------------------------
    // UI helpers

    /**
     * Dialog key listener: swallows the back key, as BaseActivity does for the screens, so a dialog
     * closes only through its own buttons.
     */
    public static DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    //---------------------------------------------------------------------------------------------
    // GNSS receiver (kept up to date from the receiver port by WorkDevices)

    public static LocationInfo gCurLocationInfo = new LocationInfo();
    // RTK fixed (GGA quality 4, or 6 for GNSS source 2)
    public static boolean gGNSSFixed = false;
    // false shows "no receiver" in GNSSInfoActivity
    public static boolean gGNSSCardIsOk = false;
    public static String gGnssStatusStr = "";
    // sentences per second: 0 GGA, 1 VTG, 2 ZDA, 3 RMC, 4 HDT
    public static int[] gGNSSSentenceRate = new int[5];

    //---------------------------------------------------------------------------------------------
    // Device, identity, authorisation, system (set at start-up: readDevice, loadSettings)

    // Encode.getAuthDate reads characters 2..9, so it always has at least 10.
    public static String gSerialNumber = "0000000000";
    public static String model = Build.MODEL;
    // 3-character prefix + version name: AboutActivity shows it from index 3 and uses all of it
    // as the update key.
    public static String gSysVersion = "GL_1.0";
    public static boolean gIsSpring = false;
    public static boolean gIsApollo = false;
    public static String gRecordFilePath = "";
    public static boolean gShouldRestartApp = false;
    public static boolean gIsSystemValid = false;
    public static String gAuthDate = "";
    public static String gCooperationUid = "";
    public static boolean gShouldUseAlias = false;
    public static String gThirdPartySN = "";
    public static String gSimCardExpireTime = "";
    public static String gRtkExpireTime = "";

    private static final String CPU_TEMP_PATH = "/sys/class/thermal/thermal_zone0/temp";

    //---------------------------------------------------------------------------------------------
    // Controller, tilt sensor, handle keys, valve test (WorkDevices' controller link)

    // null until the controller answers; AboutActivity then shows no version
    public static String gControllerVersion = null;
    public static float gControllerMainVersion = 0f;
    // < 1: the controller drives a single receiver only
    public static int gControllerSupportStructure = 0;
    // 1: user-defined handle keys supported
    public static int gControllerSupportDefineHandleFunc = 0;
    public static float gPower = 0f;
    public static float gTemp = 0f;
    // false pauses the controller timer (AboutActivity, while the controller is flashed)
    public static boolean gTimerContorlTriger = true;
    public static boolean gTitleIsOk = false;
    public static float gOrigenTitleValue = 0f;
    public static String gTitleVersion = "";
    // names of the handle-key functions; the position is the value kept per key in gKeyFuncIndex
    public static String[] gKeyFuncStr = loadKeyFuncNames();
    // function of each of the 8 handle keys (pref "padelFunc", 4 bits a key)
    public static int[] gKeyFuncIndex = new int[8];
    // manual valve drive: gTestOff +1 lowers, -1 raises, 0 stops
    public static boolean gTestValv = false;
    public static int gTestOff = 0;
    public static boolean gShouldSendSysParaToServer = false;

    //---------------------------------------------------------------------------------------------
    // Radio: the controller's (3.x) and the built-in one (WorkDevices)

    public static float gRadioFreq = 0f;
    public static int gRadioProtocol = 0;
    public static int gRadioAirBaud = 9600;
    // 0 none, 1 ok, 2 error, 3 timeout
    public static int gSetRadioResult = 0;
    public static boolean gShouldSetRadioFreq = false;
    public static boolean gShouldSetRadioProtocol = false;
    public static boolean gShouldReadRadioPara = false;
    public static boolean gShouldReadInnaRadioPara = false;
    public static boolean gQueryInnaRadioParaDown = false;

    //---------------------------------------------------------------------------------------------
    // Work, plane and area

    // the two planes of the dual-slope surface (gFlatMode 3)
    public static MyFlatUtils gMyABFlat = new MyFlatUtils();
    public static MyFlatUtils gMyBCFlat = new MyFlatUtils();
    // worked area in m²
    public static float gArea = 0f;
    public static boolean gShouldStartNewWork = false;
    public static boolean gContinueOldWork = false;
    // position in DBManager.query(), -1 none
    public static int gOldWorkIndex = -1;
    public static boolean gHasSelectedOnlieWork = false;
    // index into gWorkList, -1 none
    public static int gOnlineWorkIndex = -1;

    //---------------------------------------------------------------------------------------------
    // Server: the lists the server calls fill (see the end of this class)

    // rows with key "info"
    public static ArrayList<Map<String, String>> gWorkList = new ArrayList<>();
    // rows with key "info", in the same order as gServergoodsList
    public static ArrayList<Map<String, String>> gSHTBGoodsArray = new ArrayList<>();
    public static List<SHTBServerGoods> gServergoodsList = new ArrayList<>();

    //---------------------------------------------------------------------------------------------
    // this screen

    private GLSurfaceView glSurfaceView;
    private GLRender gRender;
    private TextView tvGnssStatus;
    private TextView tvFlatMode;
    private TextView tvHeightOff;
    private TextView tvPosition;
    private Camera gCamera;
    // the worked strip being drawn: its deviation class and its last pair of points
    private int gCoverKey;
    private vec2[] gLastPair;
    private boolean gFragmentsShown = true;
    // registered once for the session
    private static NetworkChangeReceiver gNetworkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSettings();
        readDevice();
        setContentView(R.layout.activity_work);

        tvGnssStatus = (TextView) findViewById(R.id.tv_gnssStatus);
        tvFlatMode = (TextView) findViewById(R.id.tv_flatMode);
        tvHeightOff = (TextView) findViewById(R.id.tv_heightOff);
        tvPosition = (TextView) findViewById(R.id.tv_position);

        // GLRender draws with OpenGL ES 1 (GL10). The textures (vehicle; digits 0..9, then the minus
        // sign) are set before the surface exists, because the renderer reads them only in
        // onSurfaceCreated. Under Robolectric no surface is created, so the renderer never runs.
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glv_work);
        gRender = new GLRender(this, R.drawable.gl_vehicle);
        gRender.setDigitTextureIds(new int[]{R.drawable.gl_digit_0, R.drawable.gl_digit_1, R.drawable.gl_digit_2,
                R.drawable.gl_digit_3, R.drawable.gl_digit_4, R.drawable.gl_digit_5, R.drawable.gl_digit_6,
                R.drawable.gl_digit_7, R.drawable.gl_digit_8, R.drawable.gl_digit_9, R.drawable.gl_digit_minus});
        glSurfaceView.setEGLContextClientVersion(1);
        if (SysPara.gHasCamera) {
            // the camera picture under a translucent map (GLRender then leaves the background clear)
            try {
                gCamera = Camera.open();
                ((FrameLayout) findViewById(R.id.fl_workCamera)).addView(new CameraPreview(this, gCamera));
                glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                glSurfaceView.setZOrderMediaOverlay(true);
            } catch (Exception e) {
                LogUtil.e(TAG, "camera: " + e);
            }
        }
        glSurfaceView.setRenderer(gRender);
        // Frames are drawn on requestRender, which onGetStickyEvent(LocationInfo) issues whenever it
        // feeds the map's position.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        refreshFlatMode();

        if (gNetworkReceiver == null) {
            gNetworkReceiver = new NetworkChangeReceiver();
            getApplicationContext().registerReceiver(gNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (gRecordFilePath.isEmpty()) {
            startLogRecord();
        }
        EventBus.getDefault().register(this);
        // the LED bar's state: SystemIO lights it only after reading it
        SystemIO.getAllLight();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (gCamera != null) {
            gCamera.release();
        }
        super.onDestroy();
    }

    /**
     * Which tty carries which device: {receiver, controller, inner radio, IMU board}. The project's
     * own assumption, decided here only, after FMIMUHelper's platform split (its IMU board is on
     * ttyS6 for Apollo and on ttyHSL0 for "msm8953_64", the Spring board): Spring's receiver is on
     * its other high-speed UART, ttyHSL1; every platform has the controller on ttyS4 and the inner
     * radio on ttyS5; Apollo and other boards have the receiver on ttyS3 and the IMU board on
     * ttyS6 (where FMIMUHelper sends to it on Apollo only).
     */
    public static String[] choosePorts() {
        if (gIsSpring) {
            return new String[]{"ttyHSL1", "ttyS4", "ttyS5", "ttyHSL0"};
        }
        return new String[]{"ttyS3", "ttyS4", "ttyS5", "ttyS6"};
    }

    // Device identity: platform, serial number, model and app version.
    private void readDevice() {
        gIsSpring = "msm8953_64".equals(Build.DEVICE);
        gIsApollo = Build.DEVICE.toLowerCase(Locale.ENGLISH).contains("apollo");
        model = Build.MODEL;
        // the serial number must have 10 characters (Encode reads 2..9); keep the default otherwise
        String serial = Build.SERIAL;
        if (serial != null && serial.length() >= 10 && !Build.UNKNOWN.equals(serial)) {
            gSerialNumber = serial;
        }
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version != null) {
                gSysVersion = gSysVersion.substring(0, 3) + version;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "version: " + e);
        }
    }

    /**
     * Loads every "paraData" key the settings screens save into SysPara / GnssLevelPara (a missing
     * key keeps the current value). baseDis is stored in cm; padelFunc holds 4 bits per handle
     * key, key 0 in bits 28-31. The licence date is only read here: gIsSystemValid follows from
     * it and the receiver's date (WorkDevices).
     */
    private void loadSettings() {
        SharedPreferences sp = getSharedPreferences("paraData", MODE_PRIVATE);
        SysPara.gToolWidth = sp.getFloat("toolWidth", SysPara.gToolWidth);
        SysPara.gToolOff = sp.getFloat("toolOff", SysPara.gToolOff);
        SysPara.gToolOffIsLeft = sp.getInt("toolOffIsLeft", SysPara.gToolOffIsLeft);
        SysPara.gBaseDis = sp.getFloat("baseDis", SysPara.gBaseDis * 100) / 100.0f;
        SysPara.gIsBackToABLine = sp.getBoolean("isBackToABLine", SysPara.gIsBackToABLine);
        SysPara.gRtkSource = sp.getInt("rtkSource", SysPara.gRtkSource);
        SysPara.gGNSSSource = sp.getInt("gnssSource", SysPara.gGNSSSource);
        SysPara.gHeightOffGaoIsPlus = sp.getBoolean("heightOffGaoIsPlus", SysPara.gHeightOffGaoIsPlus);
        SysPara.gHeightOffColor = sp.getInt("heightOffColor", SysPara.gHeightOffColor);
        SysPara.gHeightOffSize = sp.getInt("heightOffSize", SysPara.gHeightOffSize);
        GnssLevelPara.gDeadBand = sp.getInt("deadBand", GnssLevelPara.gDeadBand);
        GnssLevelPara.gShiftStep = sp.getInt("shiftStep", GnssLevelPara.gShiftStep);
        GnssLevelPara.gUpStrength = sp.getInt("upStrength", GnssLevelPara.gUpStrength);
        GnssLevelPara.gUpTime = sp.getInt("upTime", GnssLevelPara.gUpTime);
        GnssLevelPara.gDownStrength = sp.getInt("downStrength", GnssLevelPara.gDownStrength);
        GnssLevelPara.gDownTime = sp.getInt("downTime", GnssLevelPara.gDownTime);
        GnssLevelPara.gRightUpStrength = sp.getInt("upRightStrength", GnssLevelPara.gRightUpStrength);
        GnssLevelPara.gRightUpTime = sp.getInt("upRightTime", GnssLevelPara.gRightUpTime);
        GnssLevelPara.gRightDownStrength = sp.getInt("downRightStrength", GnssLevelPara.gRightDownStrength);
        GnssLevelPara.gRightDownTime = sp.getInt("downRightTime", GnssLevelPara.gRightDownTime);
        GnssLevelPara.gValvOrientionIsForward = sp.getBoolean("valvOriention", GnssLevelPara.gValvOrientionIsForward);
        GnssLevelPara.gRightValvOrientionIsForward = sp.getBoolean("rightValvOriention", GnssLevelPara.gRightValvOrientionIsForward);
        long keys = sp.getLong("padelFunc", 0);
        for (int i = 0; i < gKeyFuncIndex.length; i++) {
            gKeyFuncIndex[i] = (int) (keys >> (28 - 4 * i)) & 0xF;
        }
        SysPara.gTitleZero = sp.getFloat("titleZero", SysPara.gTitleZero);
        SysPara.gTitleLeft = sp.getFloat("titleLeft", SysPara.gTitleLeft);
        SysPara.gTitleRight = sp.getFloat("titleRight", SysPara.gTitleRight);
        SysPara.gHasTitle = sp.getBoolean("hasTitle", SysPara.gHasTitle);
        SysPara.gHasTitleControl = sp.getBoolean("hasTitleControl", SysPara.gHasTitleControl);
        SysPara.gSysStructure = sp.getInt("sysStructure", SysPara.gSysStructure);
        SysPara.gLeftRightHeightOffset = sp.getFloat("leftRightHeightOff", SysPara.gLeftRightHeightOffset);
        SysPara.gAreaMeathed = sp.getInt("areaMeathed", SysPara.gAreaMeathed);
        SysPara.gAreaUnit = sp.getInt("areaUnit", SysPara.gAreaUnit);
        SysPara.gPrice = sp.getFloat("price", SysPara.gPrice);
        SysPara.gIsAudio = sp.getBoolean("isAudio", SysPara.gIsAudio);
        SysPara.gHasCamera = sp.getBoolean("hasCamera", SysPara.gHasCamera);
        SysPara.gHasInnaRadio = sp.getBoolean("innaRadio", SysPara.gHasInnaRadio);
        gAuthDate = sp.getString("authDate", "1970-01-01");
    }

    @Override
    protected void onResume() {
        super.onResume();
        glSurfaceView.onResume();
        // here, not only at the start: PioltPara's GNSS source 2 needs the IMU port
        WorkDevices.openPorts(choosePorts());
        if (gGnssStatusStr != null && gGnssStatusStr.length() > 0) {
            tvGnssStatus.setText(gGnssStatusStr);
        }
        checkWorkRequests();
        checkSysParaUpload();
        refreshFlatMode();
    }

    /**
     * Requests the other screens leave in flags: a restart (SystemSetting) through killSelfService,
     * which, in its own process, starts the launcher again after its delay while every screen
     * closes and this process ends; a new work
     * (FieldActivity's New), an old one to continue (gOldWorkIndex) and an online work (its row's
     * gps_reference_information, in the share's shape form, gives the surface) or a shared one
     * whose surface is already in GnssLevelPara.
     */
    private void checkWorkRequests() {
        if (gShouldRestartApp) {
            gShouldRestartApp = false;
            Intent it = new Intent(this, killSelfService.class);
            it.putExtra("PackageName", getPackageName());
            it.putExtra("Delayed", 2000L);
            startService(it);
            ShtbApplication.getInstance().exit();
            // the new process runs ShtbApplication.onCreate again, which sets the saved language
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        if (gShouldStartNewWork) {
            gShouldStartNewWork = false;
            WorkLevel.startNewWork(this);
        }
        if (gContinueOldWork) {
            gContinueOldWork = false;
            WorkLevel.continueOldWork(this, gOldWorkIndex);
        }
        if (gHasSelectedOnlieWork) {
            gHasSelectedOnlieWork = false;
            if (gOnlineWorkIndex >= 0 && gOnlineWorkIndex < gWorkList.size()) {
                List<Double> flat = new Gson().fromJson(gWorkList.get(gOnlineWorkIndex).get("gps_reference_information"),
                        new TypeToken<List<Double>>() {
                        }.getType());
                // as FieldActivity applies a shared work's shape: [A, B, C, -, average height, mode]
                GnssLevelPara.gFlatMode = (byte) (flat.get(5) + 0);
                GnssLevelPara.gFlatA = flat.get(0);
                GnssLevelPara.gFlatB = flat.get(1);
                GnssLevelPara.gFlatC = flat.get(2);
                GnssLevelPara.gAverageHeight = flat.get(4);
            }
            gOnlineWorkIndex = -1;
            GnssLevelPara.gEndCollect = true;
            WorkLevel.startNewWork(this);
        }
    }

    /**
     * Each position from the receiver: fix status, position, the deviation in the colour and size
     * chosen in PioltPara (sign by gHeightOffGaoIsPlus: blade above the design shows + when set),
     * the LED bar and the work map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        tvGnssStatus.setText(gGnssStatusStr);
        tvPosition.setText(String.format(Locale.ENGLISH, "%s %.7f %s %.7f %.3fm",
                loc.getNS(), loc.getLat(), loc.getEW(), loc.getLon(), loc.getHeight()));
        double off = WorkLevel.gDeviation;
        if (Double.isNaN(off)) {
            tvHeightOff.setText(getResources().getString(R.string.work_height_off_none));
        } else {
            tvHeightOff.setText(String.format(Locale.ENGLISH, "%+.1fcm", (SysPara.gHeightOffGaoIsPlus ? off : -off) * 100));
        }
        tvHeightOff.setTextColor(SysPara.gHeightOffTextColors[SysPara.gHeightOffColor]);
        tvHeightOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, SysPara.gHeightOffSizes[SysPara.gHeightOffSize]);
        WorkLevel.showLights();
        gRender.gRealX = loc.getX() - WorkLevel.gOriginX;
        gRender.gRealY = loc.getY() - WorkLevel.gOriginY;
        gRender.gBearing = (float) loc.getOritation();
        gRender.gToolWidth = SysPara.gToolWidth;
        glSurfaceView.requestRender();
    }

    /**
     * The implement's rear edge: while a design surface is set, the worked strip grows by it, one
     * strip per run of the same deviation class (GLRender's colour keys). Changed on the GL thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(BackCoverInfo info) {
        final int key = WorkLevel.deviationClass();
        if (key == 0) {
            return;
        }
        final vec2[] pair = {new vec2(info.getLeftPoint().easting - WorkLevel.gOriginX, info.getLeftPoint().northing - WorkLevel.gOriginY),
                new vec2(info.getRightPoint().easting - WorkLevel.gOriginX, info.getRightPoint().northing - WorkLevel.gOriginY)};
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (key != gCoverKey || gRender.gTotalCover.isEmpty()) {
                    SparseArray<List<vec2>> strip = new SparseArray<>();
                    strip.put(key, new ArrayList<vec2>());
                    if (gLastPair != null) {
                        strip.valueAt(0).add(gLastPair[0]);
                        strip.valueAt(0).add(gLastPair[1]);
                    }
                    gRender.gTotalCover.add(strip);
                    gCoverKey = key;
                }
                List<vec2> points = gRender.gTotalCover.get(gRender.gTotalCover.size() - 1).valueAt(0);
                points.add(pair[0]);
                points.add(pair[1]);
                gLastPair = pair;
            }
        });
    }

    // A touch on the map shows or hides the three info panels.
    public void glvWorkClick(View v) {
        gFragmentsShown = !gFragmentsShown;
        if (gFragmentsShown) {
            GnssFragment.setFragment();
            baseFragment.setFragment();
            legendFragment.setFragment();
        } else {
            GnssFragment.hideFragment();
            baseFragment.hideFragment();
            legendFragment.hideFragment();
        }
    }

    @Override
    protected void onPause() {
        glSurfaceView.onPause();
        super.onPause();
    }

    //---------------------------------------------------------------------------------------------
    // buttons

    public void btWorkMenuClick(View v) {
        Intent it = new Intent(WorkActivity.this, SettingItemActivity.class);
        startActivity(it);
    }

    public void btWorkFieldClick(View v) {
        Intent it = new Intent(WorkActivity.this, FieldActivity.class);
        startActivityForResult(it, REQUEST_FIELD);
    }

    public void btWorkSingleSlopClick(View v) {
        Intent it = new Intent(WorkActivity.this, SingleSlopSetActivity.class);
        startActivityForResult(it, REQUEST_SINGLE_SLOP);
    }

    public void btWorkBaseHeightClick(View v) {
        Intent it = new Intent(WorkActivity.this, SetBaseHeight.class);
        startActivityForResult(it, REQUEST_BASE_HEIGHT);
    }

    public void btWorkDualSlopClick(View v) {
        Intent it = new Intent(WorkActivity.this, SetDualSlopActivity.class);
        startActivityForResult(it, REQUEST_DUAL_SLOP);
    }

    public void btWorkFlatBaseHeightClick(View v) {
        // FlatBaseHeightActivity only counts and ends the collection; it expects it started. The
        // points are taken where the blade stands (no raised-blade offset as after the drive around).
        WorkLevel.gCollectList.clear();
        GnssLevelPara.gShovelHeight = 0;
        GnssLevelPara.gStartCollect = true;
        Intent it = new Intent(WorkActivity.this, FlatBaseHeightActivity.class);
        startActivityForResult(it, REQUEST_FLAT_BASE_HEIGHT);
    }

    public void btWorkFlatBaseHeightAroundClick(View v) {
        // This screen starts the collection itself once the shovel height is measured.
        Intent it = new Intent(WorkActivity.this, FlatBaseHeightAroundActivity.class);
        startActivityForResult(it, REQUEST_FLAT_BASE_HEIGHT_AROUND);
    }

    public void btWorkOnlineWorkClick(View v) {
        Intent it = new Intent(WorkActivity.this, OnlineWorkActivity.class);
        startActivity(it);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "request " + requestCode + " result " + resultCode);
        switch (requestCode) {
            case REQUEST_FIELD:
                // Exit (1) leaves the current work as it is; New and Continue finish without a
                // result and leave their flags (gShouldStartNewWork, gContinueOldWork) instead.
                break;
            case REQUEST_FLAT_BASE_HEIGHT:
            case REQUEST_FLAT_BASE_HEIGHT_AROUND:
                // The base height screens set no mode: a collected base height is mode 0, the mean
                // of the points collected meanwhile.
                if (resultCode == RESULT_PLANE_SET) {
                    GnssLevelPara.gFlatMode = 0;
                    WorkLevel.endCollect(this, requestCode == REQUEST_FLAT_BASE_HEIGHT_AROUND);
                }
                break;
            default:
                // SingleSlopSet (1), SetBaseHeight (2) and SetDualSlop (3) set gFlatMode themselves.
                break;
        }
        if (requestCode != REQUEST_FIELD && resultCode == RESULT_PLANE_SET) {
            WorkLevel.storePlane(this);
        }
        refreshFlatMode();
    }

    // Shows the design surface in use once a plane or base height has been established.
    private void refreshFlatMode() {
        if (!GnssLevelPara.gEndCollect) {
            tvFlatMode.setText(getResources().getString(R.string.work_flat_mode_none));
            return;
        }
        int id;
        switch (GnssLevelPara.gFlatMode) {
            case 1:
                id = R.string.work_flat_mode_single;
                break;
            case 2:
                id = R.string.work_flat_mode_three_point;
                break;
            case 3:
                id = R.string.work_flat_mode_dual;
                break;
            default:
                id = R.string.work_flat_mode_base;
                break;
        }
        tvFlatMode.setText(getResources().getString(id));
    }

    //---------------------------------------------------------------------------------------------
    // tip dialogs

    /**
     * Shows a message, under the dialog's own tip title, with a confirm button that closes it, and returns the dialog so a caller
     * using it as a "please wait" box can dismiss it itself. Call on the UI thread.
     */
    public static RoundCornerDialog showTipDialog(String msg, Context ctx) {
        return showTip(msg, ctx, true);
    }

    /**
     * A message without buttons: only the caller closes it, with dismiss().
     */
    public static RoundCornerDialog showTipWithNoEnsure(String msg, Context ctx) {
        return showTip(msg, ctx, false);
    }

    private static RoundCornerDialog showTip(String msg, Context ctx, boolean withEnsure) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_two_btn, null);
        final RoundCornerDialog dialog = new RoundCornerDialog(ctx, 0, 0, view, R.style.RoundCornerDialog);

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keylistener);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_logout_confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_logout_cancel);
        tvMessage.setText(msg);
        tvCancel.setVisibility(View.GONE);
        if (withEnsure) {
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            tvConfirm.setVisibility(View.GONE);
        }
        return dialog;
    }

    //---------------------------------------------------------------------------------------------
    // device

    private static String[] loadKeyFuncNames() {
        Context c = ShtbApplication.getContext();
        if (c == null) {
            return new String[0];
        }
        return c.getResources().getStringArray(R.array.work_key_funcs);
    }

    /**
     * CPU temperature in °C from the thermal zone (millidegrees on the platform), 0 when it
     * cannot be read.
     */
    public static int getCpuTemp() {
        try (BufferedReader reader = new BufferedReader(new FileReader(CPU_TEMP_PATH))) {
            String line = reader.readLine();
            if (line == null) {
                return 0;
            }
            int value = Integer.parseInt(line.trim());
            return value > 1000 ? value / 1000 : value;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Starts a new record file of the receiver's raw lines (CollectionDataUtil) and closes the one
     * before, so SystemSetting can upload the finished file.
     */
    public static void startLogRecord() {
        Context c = ShtbApplication.getContext();
        File dir = c.getExternalFilesDir("record");
        if (dir == null) {
            dir = new File(c.getFilesDir(), "record");
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".txt";
        if (!gRecordFilePath.isEmpty()) {
            CollectionDataUtil.closefile();
        }
        CollectionDataUtil.createfile(dir.getPath(), name);
        gRecordFilePath = dir.getPath() + File.separator + name;
    }

    //---------------------------------------------------------------------------------------------
    // receiver port

    // Writes raw bytes to the receiver's serial port; called from the UI and worker threads.
    public static void serialPortSendData(byte[] data) {
        WorkDevices.sendReceiver(data);
    }

    // Reopens the receiver's serial port at baud. UI thread.
    public static void resetSerialPort(int baud) {
        WorkDevices.resetReceiver(choosePorts()[0], baud);
    }

    //---------------------------------------------------------------------------------------------
    // built-in radio, one step about 1 s apart on PioltPara's timer thread (the answer to the
    // read request is parsed in WorkDevices)

    public static void intoRadioConfigMode() {
        WorkDevices.sendRadio("+++");
    }

    public static void setRadioFreq(String freq) {
        WorkDevices.sendRadio("AT+FREQ=" + freq);
    }

    public static void setRadioProtocol(int protocol) {
        WorkDevices.sendRadio("AT+PROTOCOL=" + protocol);
    }

    public static void setRadioWireLessRate(String rate) {
        WorkDevices.sendRadio("AT+RATE=" + rate);
    }

    public static void saveRadioPara() {
        WorkDevices.sendRadio("AT&W");
    }

    public static void exitRadioConfig() {
        WorkDevices.sendRadio("ATO");
    }

    //---------------------------------------------------------------------------------------------
    // parameter upload: PioltPara raises gShouldSendSysParaToServer when it saves. The numbers and
    // switches saved in "paraData" then go as a JSON list of ParaByMqtt to Api.TOPIC, through the
    // broker at Api.IP_MQTT:PORT_MQTT; until the connection is up this looks again each second, ten
    // times, and the flag stays set for the next return to this screen.

    private final Handler gMqttHandler = new Handler(Looper.getMainLooper());
    private int gMqttTries;
    private final Runnable gSysParaSender = new Runnable() {
        @Override
        public void run() {
            MqttClient mqtt = MqttClient.getInstance(WorkActivity.this);
            if (!mqtt.isConnected()) {
                if (gMqttTries++ == 0) {
                    mqtt.setServerIp(Api.IP_MQTT).setServerPort(Api.PORT_MQTT).setClientId(gSerialNumber)
                            .setUserName(gSerialNumber).setPassword("").connect();
                }
                if (gMqttTries < 10) {
                    gMqttHandler.postDelayed(this, 1000);
                }
                return;
            }
            List<ParaByMqtt> paras = new ArrayList<>();
            for (Map.Entry<String, ?> e : getSharedPreferences("paraData", MODE_PRIVATE).getAll().entrySet()) {
                if (e.getValue() instanceof Number) {
                    paras.add(new ParaByMqtt(e.getKey(), ((Number) e.getValue()).doubleValue()));
                } else if (e.getValue() instanceof Boolean) {
                    paras.add(new ParaByMqtt(e.getKey(), (Boolean) e.getValue() ? 1 : 0));
                }
            }
            mqtt.sendMqttMsg(Api.TOPIC, new Gson().toJson(paras));
            gShouldSendSysParaToServer = false;
        }
    };

    private void checkSysParaUpload() {
        if (gShouldSendSysParaToServer) {
            gMqttHandler.removeCallbacks(gSysParaSender);
            gMqttTries = 0;
            gSysParaSender.run();
        }
    }

    //---------------------------------------------------------------------------------------------
    // server calls: JSON from the app's server at Constans.BASE_URl. RequestManager sends them on
    // okhttp's threads and hands every answer and failure to the UI thread, where the callbacks run.

    // An answer: code "0" with its data, or another code with msg.
    private static class Answer<T> {
        String code;
        String msg;
        T data;
    }

    // The data of the order and share answers.
    private static class ServerData {
        String pay_url, order_no, status, share_code, projid, userid, starttime, endtime, last_edit, coord;
        List<Double> shape;
    }

    private interface ServerAnswer<T> {
        void onAnswer(T answer);

        void onFail(String msg);
    }

    private static String serverNotReady() {
        return ShtbApplication.getContext().getResources().getString(R.string.work_server_not_ready);
    }

    /**
     * Sends path to the app's server; an answer whose code is "0" goes to onAnswer as answerType, any
     * other answer or failure to onFail with the server's msg, or "server not available".
     */
    private static <T> void request(String path, int type, Map<String, String> params, final Type answerType,
                                    final ServerAnswer<T> answer) {
        RequestManager.BASE_URL = Constans.BASE_URl;
        RequestManager.getInstance(ShtbApplication.getContext()).requestAsyn(path, type, params, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                T a = null;
                String msg = null;
                try {
                    JsonObject o = JsonParser.parseString(result).getAsJsonObject();
                    msg = o.has("msg") && o.get("msg").isJsonPrimitive() ? o.get("msg").getAsString() : null;
                    if (o.has("code") && "0".equals(o.get("code").getAsString())) {
                        a = new Gson().fromJson(o, answerType);
                    }
                } catch (RuntimeException e) {
                    LogUtil.e(TAG, path + ": " + e);
                }
                if (a == null) {
                    answer.onFail(msg != null ? msg : serverNotReady());
                } else {
                    answer.onAnswer(a);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                answer.onFail(serverNotReady());
            }
        });
    }

    // a map of the key, value pairs given, null values left out
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                m.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return m;
    }

    // Fills gWorkList with this device's works: "info" is the row text, the other keys the work's fields.
    public static void getWorkInfofromServer(final IgetOnlineWork callback) {
        request("works", RequestManager.TYPE_GET, params("equpid", gSerialNumber), getWrokInfoResponse.class,
                new ServerAnswer<getWrokInfoResponse>() {
                    @Override
                    public void onAnswer(getWrokInfoResponse answer) {
                        gWorkList.clear();
                        for (GuideLineInfo w : answer.data == null ? new ArrayList<GuideLineInfo>() : answer.data) {
                            Map<String, String> row = params("info", w.name + "  " + w.land_name, "equpid", w.equpid,
                                    "name", w.name, "land_name", w.land_name, "gps_mode", w.gps_mode,
                                    "gps_reference_information", w.gps_reference_information);
                            gWorkList.add(row);
                        }
                        if (gWorkList.isEmpty()) {
                            callback.onNoOnlineWork();
                        } else {
                            callback.onGetOnlineWork();
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        callback.onNoOnlineWork();
                    }
                });
    }

    // goodsType: BuyGoodsActivity.gGoodsIsNTRIP or gGoodsIsSIM; fills gSHTBGoodsArray and gServergoodsList
    public static void getGoodsfromServer(int goodsType, final IgetSHTBServerGoods callback) {
        request("goods", RequestManager.TYPE_GET, params("type", String.valueOf(goodsType), "equpid", gSerialNumber),
                new TypeToken<Answer<List<SHTBServerGoods>>>() {
                }.getType(), new ServerAnswer<Answer<List<SHTBServerGoods>>>() {
                    @Override
                    public void onAnswer(Answer<List<SHTBServerGoods>> answer) {
                        gSHTBGoodsArray.clear();
                        gServergoodsList.clear();
                        Context c = ShtbApplication.getContext();
                        for (SHTBServerGoods g : answer.data) {
                            gSHTBGoodsArray.add(params("info", g.getName() + "  "
                                    + String.format(Locale.ENGLISH, "%.2f", g.getPrice()) + c.getString(R.string.yuan)));
                            gServergoodsList.add(g);
                        }
                        if (gServergoodsList.isEmpty()) {
                            callback.onNoSHTBServerGoods();
                        } else {
                            callback.onGetSHTBServerGoods();
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        callback.onNoSHTBServerGoods();
                    }
                });
    }

    // goodsId and price as SHTBServerGoods gives them; creates an order, then onGetPayInfo(payUrl, orderNo)
    public static void getPayInfo(int goodsType, String goodsId, double price, double totalPrice, int count,
                                  double lon, double lat, final IgetPayInfo callback) {
        request("orders", RequestManager.TYPE_POST_FORM, params("type", String.valueOf(goodsType), "goods_id", goodsId,
                "price", String.valueOf(price), "total_price", String.valueOf(totalPrice), "count", String.valueOf(count),
                "lon", String.format(Locale.ENGLISH, "%.7f", lon), "lat", String.format(Locale.ENGLISH, "%.7f", lat),
                "equpid", gSerialNumber), new TypeToken<Answer<ServerData>>() {
        }.getType(), new ServerAnswer<Answer<ServerData>>() {
            @Override
            public void onAnswer(Answer<ServerData> answer) {
                if (answer.data == null || answer.data.pay_url == null || answer.data.order_no == null) {
                    callback.onGetPayInfoFail();
                } else {
                    callback.onGetPayInfo(answer.data.pay_url, answer.data.order_no);
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onGetPayInfoFail();
            }
        });
    }

    // The order's status: "paid", "unpaid" (or no answer: asked again later), anything else failed.
    public static void getPayResult(String orderNo, final IgetPayResult callback) {
        request("orders/" + orderNo, RequestManager.TYPE_GET, null, new TypeToken<Answer<ServerData>>() {
        }.getType(), new ServerAnswer<Answer<ServerData>>() {
            @Override
            public void onAnswer(Answer<ServerData> answer) {
                String status = answer.data == null ? null : answer.data.status;
                if ("paid".equals(status)) {
                    callback.onPaySuccess();
                } else if ("unpaid".equals(status)) {
                    callback.onPayNoResult();
                } else {
                    callback.onPayFail();
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onPayNoResult();
            }
        });
    }

    // Shares the stored work workUid with its surface [flatA, flatB, flatC, 0, averageHeight, flatMode].
    public static void getShareCode(String serialNumber, String workUid, final IgetShareCode callback) {
        Map<String, String> p = params("equpid", serialNumber, "projid", workUid);
        DBManager db = new DBManager(ShtbApplication.getContext());
        for (ABLineWork w : db.query()) {
            if (w.uid != null && w.uid.equals(workUid)) {
                p.putAll(params("name", w.name, "starttime", w.startTime, "endtime", w.endTime, "shape",
                        new Gson().toJson(new double[]{w.flatA, w.flatB, w.flatC, 0, w.averageHeight, w.flatMode})));
            }
        }
        db.closeDB();
        request("share", RequestManager.TYPE_POST_FORM, p, new TypeToken<Answer<ServerData>>() {
        }.getType(), new ServerAnswer<Answer<ServerData>>() {
            @Override
            public void onAnswer(Answer<ServerData> answer) {
                if (answer.data == null || answer.data.share_code == null) {
                    callback.onGetShareCodeError(serverNotReady());
                } else {
                    callback.onGetShareCode(answer.data.share_code);
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onGetShareCodeError(msg);
            }
        });
    }

    // The shared work of shareCode; its shape has at least the six values FieldActivity reads.
    public static void getShareWorkInfo(String shareCode, final IgetShareWorkInfo callback) {
        request("share/" + shareCode, RequestManager.TYPE_GET, null, new TypeToken<Answer<ServerData>>() {
        }.getType(), new ServerAnswer<Answer<ServerData>>() {
            @Override
            public void onAnswer(Answer<ServerData> answer) {
                ServerData d = answer.data;
                if (d == null || d.shape == null || d.shape.size() < 6) {
                    callback.onGetShareWorkInfoFail(serverNotReady());
                } else {
                    callback.onGetShareWorkInfo(d.projid, d.shape, d.userid, d.starttime, d.endtime, d.last_edit, d.coord);
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onGetShareWorkInfoFail(msg);
            }
        });
    }

    public static void getSystemInformation(String serialNumber, String cooperationUid, String lon, String lat,
                                            String system, final IgetSystemInformation callback) {
        request("system-information", RequestManager.TYPE_GET, params("equpid", serialNumber, "cooperation_uid",
                cooperationUid, "lon", lon, "lat", lat, "system", system), new TypeToken<Answer<List<SystemInformation>>>() {
        }.getType(), new ServerAnswer<Answer<List<SystemInformation>>>() {
            @Override
            public void onAnswer(Answer<List<SystemInformation>> answer) {
                if (answer.data == null || answer.data.isEmpty()) {
                    callback.onNoSystemInformaiton();
                } else {
                    callback.onGetSystemInformation(answer.data);
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onNoSystemInformaiton();
            }
        });
    }
}

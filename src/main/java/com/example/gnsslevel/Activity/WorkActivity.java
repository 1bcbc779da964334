package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.gnsslevel.Database.SHTBServerGoods;
import com.example.gnsslevel.GLRender;
import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.IgetOnlineWork;
import com.example.gnsslevel.IgetPayInfo;
import com.example.gnsslevel.IgetPayResult;
import com.example.gnsslevel.IgetSHTBServerGoods;
import com.example.gnsslevel.IgetShareCode;
import com.example.gnsslevel.IgetShareWorkInfo;
import com.example.gnsslevel.IgetSystemInformation;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.MyFlatUtils;
import com.example.gnsslevel.R;
import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.TipEnsure;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main screen and launcher: the work map (GLRender in a GLSurfaceView), the receiver status, the
 * design surface and the height deviation, the three info fragments, and the buttons that open the
 * menu, the field list, the plane screens and the online works.
 * The other screens only ever use WorkActivity.member, so all shared state here is static.
 * Filled later: the "Main screen" issue fills the GNSS, device, controller, radio and work members and their placeholders (serialPortSendData, resetSerialPort, startLogRecord, the radio methods, onActivityResult's work handling); the "Server side" issue fills the seven server calls with gWorkList, gSHTBGoodsArray and gServergoodsList.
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
    // GNSS receiver ("Main screen" issue keeps these up to date from the receiver port)

    public static LocationInfo gCurLocationInfo = new LocationInfo();
    // RTK fixed (GGA quality 4, or 6 for GNSS source 2)
    public static boolean gGNSSFixed = false;
    // false shows "no receiver" in GNSSInfoActivity
    public static boolean gGNSSCardIsOk = false;
    public static String gGnssStatusStr = "";
    // sentences per second: 0 GGA, 1 VTG, 2 ZDA, 3 RMC, 4 HDT
    public static int[] gGNSSSentenceRate = new int[5];

    //---------------------------------------------------------------------------------------------
    // Device, identity, authorisation, system ("Main screen" issue sets these at start-up)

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
    // Controller, tilt sensor, handle keys, valve test ("Main screen" issue: controller link)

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
    // Radio: the controller's (3.x) and the built-in one ("Main screen" issue)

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
    // Server ("Server side" issue fills these lists)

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);

        tvGnssStatus = (TextView) findViewById(R.id.tv_gnssStatus);
        tvFlatMode = (TextView) findViewById(R.id.tv_flatMode);
        tvHeightOff = (TextView) findViewById(R.id.tv_heightOff);

        // GLRender draws with OpenGL ES 1 (GL10). The textures (vehicle; digits 0..9, then the minus
        // sign) are set before the surface exists, because the renderer reads them only in
        // onSurfaceCreated. Under Robolectric no surface is created, so the renderer never runs.
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glv_work);
        gRender = new GLRender(this, R.drawable.gl_vehicle);
        gRender.setDigitTextureIds(new int[]{R.drawable.gl_digit_0, R.drawable.gl_digit_1, R.drawable.gl_digit_2,
                R.drawable.gl_digit_3, R.drawable.gl_digit_4, R.drawable.gl_digit_5, R.drawable.gl_digit_6,
                R.drawable.gl_digit_7, R.drawable.gl_digit_8, R.drawable.gl_digit_9, R.drawable.gl_digit_minus});
        glSurfaceView.setEGLContextClientVersion(1);
        glSurfaceView.setRenderer(gRender);
        // Frames are drawn on requestRender, which the "Main screen" issue issues whenever it feeds
        // the map's position.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        refreshFlatMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glSurfaceView.onResume();
        if (gGnssStatusStr != null && gGnssStatusStr.length() > 0) {
            tvGnssStatus.setText(gGnssStatusStr);
        }
        refreshFlatMode();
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
        // FlatBaseHeightActivity only counts and ends the collection; it expects it started.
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
                // The base height screens set no mode: a collected base height is mode 0.
                if (resultCode == RESULT_PLANE_SET) {
                    GnssLevelPara.gFlatMode = 0;
                }
                break;
            default:
                // SingleSlopSet (1), SetBaseHeight (2) and SetDualSlop (3) set gFlatMode themselves.
                break;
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
        return showTip(msg, ctx, true, null);
    }

    /**
     * As showTipDialog; ensure runs after the confirm button closed the dialog.
     */
    public static RoundCornerDialog showTipDialog(String msg, Context ctx, TipEnsure ensure) {
        return showTip(msg, ctx, true, ensure);
    }

    /**
     * A message without buttons: only the caller closes it, with dismiss().
     */
    public static RoundCornerDialog showTipWithNoEnsure(String msg, Context ctx) {
        return showTip(msg, ctx, false, null);
    }

    private static RoundCornerDialog showTip(String msg, Context ctx, boolean withEnsure, final TipEnsure ensure) {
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
                    if (ensure != null) {
                        ensure.onTipEnsure();
                    }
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

    // Placeholder, "Main screen" issue: restart the record file before it is uploaded.
    public static void startLogRecord() {
    }

    //---------------------------------------------------------------------------------------------
    // receiver port (placeholders, "Main screen" issue: the receiver port)

    // Writes raw bytes to the receiver's serial port; called from the UI and worker threads.
    public static void serialPortSendData(byte[] data) {
    }

    // Reopens the receiver's serial port at baud.
    public static void resetSerialPort(int baud) {
    }

    //---------------------------------------------------------------------------------------------
    // built-in radio, one step about 1 s apart on PioltPara's timer thread
    // (placeholders, "Main screen" issue: inner radio)

    public static void intoRadioConfigMode() {
    }

    public static void setRadioFreq(String freq) {
    }

    public static void setRadioProtocol(int protocol) {
    }

    public static void setRadioWireLessRate(String rate) {
    }

    public static void saveRadioPara() {
    }

    public static void exitRadioConfig() {
    }

    //---------------------------------------------------------------------------------------------
    // server calls (placeholders, "Server side" issue: until then every call reports failure,
    // on the UI thread, so the waiting screens close their tips)

    private static void postToUi(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String serverNotReady() {
        return ShtbApplication.getContext().getResources().getString(R.string.work_server_not_ready);
    }

    // fills gWorkList
    public static void getWorkInfofromServer(final IgetOnlineWork callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onNoOnlineWork();
            }
        });
    }

    // goodsType: BuyGoodsActivity.gGoodsIsNTRIP or gGoodsIsSIM; fills gSHTBGoodsArray and gServergoodsList
    public static void getGoodsfromServer(int goodsType, final IgetSHTBServerGoods callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onNoSHTBServerGoods();
            }
        });
    }

    // goodsId and price as SHTBServerGoods gives them; on success onGetPayInfo(payUrl, orderNo)
    public static void getPayInfo(int goodsType, String goodsId, double price, double totalPrice, int count,
                                  double lon, double lat, final IgetPayInfo callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onGetPayInfoFail();
            }
        });
    }

    public static void getPayResult(String orderNo, final IgetPayResult callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onPayNoResult();
            }
        });
    }

    public static void getShareCode(String serialNumber, String workUid, final IgetShareCode callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onGetShareCodeError(serverNotReady());
            }
        });
    }

    public static void getShareWorkInfo(String shareCode, final IgetShareWorkInfo callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onGetShareWorkInfoFail(serverNotReady());
            }
        });
    }

    public static void getSystemInformation(String serialNumber, String cooperationUid, String lon, String lat,
                                            String system, final IgetSystemInformation callback) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                callback.onNoSystemInformaiton();
            }
        });
    }
}

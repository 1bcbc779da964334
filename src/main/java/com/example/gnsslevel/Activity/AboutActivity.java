/*
 * Shows the device's about screen: controller and display versions, supply voltage, board and CPU
 * temperature, SIM and RTK expiry, and an optional third-party serial. It also starts server
 * checks for a new display app or controller firmware. Button handlers send asynchronous requests
 * and raise a busy flag. The shared request callbacks set a response flag. A 200 ms timer task
 * turns those flags into UI updates or a timeout after 60 ticks. It also refreshes the voltage and
 * temperature readings on each tick. Location arrives through EventBus and is appended to any
 * download URL the server returns.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.OnlineServerActivity;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Update.DownloadComplete;
import com.example.gnsslevel.Update.UpdateController;
import com.example.gnsslevel.Update.UpdateManager;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;
import com.example.gnsslevel.netConnect.ReqCallBack;
import com.example.gnsslevel.netConnect.RequestManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the request callback for both update checks and as the download-complete listener for
 * the two update managers it creates.
 */
public class AboutActivity extends BaseActivity implements ReqCallBack, DownloadComplete {

    private NetworkChangeReceiver gNetworkChangeReceiver;
    private UpdateController gUpdateControllerManager;      //机型控制器升级管理器
    private UpdateManager gUpmanager;       //机型显示终端升级管理器

    private TextView tvControllerVersion;
    private TextView tvDisplayVersion;
    private Button btUpdate;
    private Button btControllerUpdate;
    private Button btCallHelp;
    private TextView tvPower;
    private TextView tvTemp;
    private TextView tvCpuTemp;
    private TextView tvSimExpireTime;
    private TextView tvRTKExpireTime;
    private TextView tvThirdSN;
    private RelativeLayout rlThirdSN;

    /**
     * Also makes a second tap a no-op while a check is pending, and tells the shared callbacks
     * which check a reply belongs to.
     */
    private boolean gCheckNewVersion;     //点击检测升级后为true，用于向服务器获取软件升级的相应联网进行计时
    private boolean gHasResponse;       //软件升级查询收到服务器响应后为true
    /**
     * Counts timer ticks while a software check is pending; 60 ticks at 200 ms each is a 12 second
     * timeout.
     */
    private int gCheckNewVersionTime;

    private boolean gControllerUpdate;      //固件升级超时计时定时器开关
    private boolean gControllerUpdateHasResponse;      //固件升级查询收到服务器响应后为true
    private int gControllerUpdateTime;      //固件升级超时计时

    private boolean gCallForHelp;      //召唤救援超时计时定时器开关
    private boolean gCallForHelpHasResponse;      //收到后台发送的召唤救援是否成功的消息
    /**
     * Compared against "0" when the response is shown: "0" yields the sent tip, anything else the
     * failure tip with gCallHelpResponseMsg appended.
     */
    private String gCallHelpResponseCode;
    private String gCallHelpResponseMsg;

    private int gCheckCallForHelpTime;      //召唤救援请求超时计时
    /**
     * Owns the single background thread that runs task; cancelled in onDestroy.
     */
    private Timer timer;


    /**
     * Starts as an empty LocationInfo and is replaced by each EventBus location event, so requests
     * made before the first event use its default coordinates.
     */
    private LocationInfo gLoc = new LocationInfo();

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        context = this;

        tvControllerVersion = (TextView) findViewById(R.id.tv_controllerVersion);
        tvDisplayVersion = (TextView) findViewById(R.id.tv_version);
        btUpdate = (Button) findViewById(R.id.bt_newCheck);
        btControllerUpdate = (Button) findViewById(R.id.bt_controllerUpdate);
        btCallHelp = (Button) findViewById(R.id.bt_callHelp);
        tvPower = (TextView) findViewById(R.id.tv_power);
        tvTemp = (TextView) findViewById(R.id.tv_temp);
        tvCpuTemp = (TextView) findViewById(R.id.tv_cpuTemp);
        tvSimExpireTime = (TextView) findViewById(R.id.tv_simExpireTime);
        tvRTKExpireTime = (TextView) findViewById(R.id.tv_rtkExpireTime);
        tvThirdSN = (TextView) findViewById(R.id.tv_thirdSN);
        rlThirdSN = (RelativeLayout) findViewById(R.id.rl_thirdSN);

        // With no known controller version the label falls back to a fixed "v0.1" text.
        if (WorkActivity.gControllerVersion != null) {
            tvControllerVersion.setText(getResources().getString(R.string.controller_version) + WorkActivity.gControllerVersion);
        } else {
            tvControllerVersion.setText(getResources().getString(R.string.controller_version) + "v0.1");
        }

        // substring(3) drops the first three characters of the system version string before
        // display.
        tvDisplayVersion.setText(getResources().getString(R.string.display_version) + WorkActivity.gSysVersion.substring(3));
        // Controllers whose main version is below 1.6 get no firmware update button at all.
        if (WorkActivity.gControllerMainVersion < 1.6) {
            btControllerUpdate.setVisibility(View.GONE);
        }

        // Locale.ENGLISH keeps '.' as the decimal separator; for example a voltage of 12.345
        // becomes "12.3".
        String power = String.format(Locale.ENGLISH, "%.1f", WorkActivity.gPower);
        String boardTemp = String.format(Locale.ENGLISH, "%.1f", WorkActivity.gTemp);
        tvPower.setText(String.format("%s%sV", getResources().getString(R.string.power_voltage), power));
        tvTemp.setText(String.format("%s%s℃", getResources().getString(R.string.mainboard_temp), boardTemp));

        // Both managers receive this activity as the completion listener, so finished downloads
        // come back to onDownloadComplte.
        gUpmanager = new UpdateManager(this, this);
        gUpdateControllerManager = new UpdateController(this, this);

        tvSimExpireTime.setText(getResources().getString(R.string.sim_expire_time) + WorkActivity.gSimCardExpireTime);
        tvRTKExpireTime.setText(getResources().getString(R.string.rtk_expire_time) + WorkActivity.gRtkExpireTime);

        // The third-party serial row is shown only when the alias flag is set, and removed from
        // layout otherwise.
        if (WorkActivity.gShouldUseAlias) {
            rlThirdSN.setVisibility(View.VISIBLE);
            tvThirdSN.setText(getResources().getString(R.string.response_third_sn) + WorkActivity.gThirdPartySN);
        } else {
            rlThirdSN.setVisibility(View.GONE);
        }

        //启动定时器
        initTimer();

        // Registration pairs with the unregister in onDestroy; without it onGetStickyEvent never
        // receives location updates.
        EventBus.getDefault().register(this);

    }

    public void btExitClick(View v) {
        // Sets the shared WorkActivity timer switch back on before leaving, the same value
        // onDownloadComplte sets after firmware mode 2.
        WorkActivity.gTimerContorlTriger = true;
        finish();
    }

    /**
     * 向服务器查询显示终端软件是否有新版本
     *
     * @param v：
     */
    public void btNewCheckClick(View v) {
        // A check already in flight blocks new ones until the timer clears the flag on response or
        // timeout.
        if (gCheckNewVersion) {
            return;
        }

        if (!NetworkChangeReceiver.gNetWorkIsOK) {  //没网提醒一下
            WorkActivity.showTipDialog(getResources().getString(R.string.network_error), AboutActivity.this);
            return;
        }

        // On API 26 and above, without permission to install unknown apps, the settings screen is
        // opened; the update request below is still sent either way.
        if (Build.VERSION.SDK_INT >= 26) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 1234);
            }
        }

        Map<String, String> parms = new HashMap<>();
        RequestManager.BASE_URL = "http://203.0.113.10/sandbox-app-api/apps";
        // The path is the full system version followed by "/updates" and the device serial as
        // equpid; the reply arrives in onReqSuccess or onReqFailed.
        RequestManager.getInstance(this).requestAsyn(WorkActivity.gSysVersion + "/updates?equpid=" + WorkActivity.gSerialNumber, RequestManager.TYPE_GET, parms, this);
        // The flags are set after the asynchronous call; gHasResponse is cleared so only a reply
        // to this round triggers checkUpdateInfo.
        gCheckNewVersion = true;
        btUpdate.setBackground(getResources().getDrawable(R.drawable.grey));
        btUpdate.setText(getResources().getString(R.string.checking));
        gHasResponse = false;
    }

    public void btControllerUpdateClick(View v) {
        if (gControllerUpdate) {
            return;
        }

        if (!NetworkChangeReceiver.gNetWorkIsOK) {  //没网提醒一下
            WorkActivity.showTipDialog(getResources().getString(R.string.network_error), AboutActivity.this);
            return;
        }

        Map<String, String> parms = new HashMap<>();
        RequestManager.BASE_URL = "http://203.0.113.10/sandbox-app-api/apps";

        // The main version picks the per-model path prefix; for example 3.2 falls in the 3.0 to
        // 4.0 band and uses the third prefix. At 6.0 or above no request is sent, so the button
        // stays in its checking state until the 60-tick timeout fires.
        if (WorkActivity.gControllerMainVersion < 2.0) {
            RequestManager.getInstance(this).requestAsyn("平地控制器_" + WorkActivity.gControllerVersion + "/updates?equpid=" + WorkActivity.gSerialNumber, RequestManager.TYPE_GET, parms, this);
        } else if (WorkActivity.gControllerMainVersion >= 2.0 && WorkActivity.gControllerMainVersion < 3.0) {
            RequestManager.getInstance(this).requestAsyn("平地控制器GCU12S_" + WorkActivity.gControllerVersion + "/updates?equpid=" + WorkActivity.gSerialNumber, RequestManager.TYPE_GET, parms, this);
        } else if (WorkActivity.gControllerMainVersion >= 3.0 && WorkActivity.gControllerMainVersion < 4.0) {
            RequestManager.getInstance(this).requestAsyn("平地控制器ECUL24GR_" + WorkActivity.gControllerVersion + "/updates?equpid=" + WorkActivity.gSerialNumber, RequestManager.TYPE_GET, parms, this);
        } else if (WorkActivity.gControllerMainVersion >= 4.0 && WorkActivity.gControllerMainVersion < 5.0) {
            RequestManager.getInstance(this).requestAsyn("平地控制器ECUL24G_" + WorkActivity.gControllerVersion + "/updates?equpid=" + WorkActivity.gSerialNumber, RequestManager.TYPE_GET, parms, this);
        } else if (WorkActivity.gControllerMainVersion >= 5.0 && WorkActivity.gControllerMainVersion < 6.0) {
            RequestManager.getInstance(this).requestAsyn("平地控制器ECUL12_" + WorkActivity.gControllerVersion + "/updates?equpid=" + WorkActivity.gSerialNumber, RequestManager.TYPE_GET, parms, this);
        }
        gControllerUpdate = true;
        btControllerUpdate.setBackground(getResources().getDrawable(R.drawable.grey));
        btControllerUpdate.setText(getResources().getString(R.string.checking));
        gControllerUpdateHasResponse = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consuming the back key means the screen is left through btExitClick rather than the
        // system back action.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//禁止返回键
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /********************************************************************************************************/
    /*请求服务器返回数据的成功处理，解析出下载地址并附上设备号和经纬度*/
    @Override
    public void onReqSuccess(Object result) {
        String str = (String) result;
        // The download link is taken from the last "http" in the raw response. With no "http", the
        // reply counts as "no new version".
        int s = str.lastIndexOf("http");
        if (-1 != s) {
            // Cuts from that "http" to three characters before the end, dropping the trailing
            // characters after the link, then removes every backslash, such as those escaping
            // slashes.
            String url = str.substring(s, str.length() - 3);
            url = url.replace("\\", "");
            Double lon = gLoc.getLon();
            Double lat = gLoc.getLat();
            // Appends serial and coordinates with seven decimals, so a longitude of 116.4 is sent
            // as "116.4000000".
            UpdateManager.apkUrl = url + String.format(Locale.ENGLISH, "?equpid=%s&gps_lon=%.7f&gps_lat=%.7f", WorkActivity.gSerialNumber, lon, lat);
            UpdateManager.isNew = true;
        } else {
            UpdateManager.isNew = false;
        }

        //此处表示已收到响应，通知定时器，不再进行计时
        if (gCheckNewVersion) {
            gHasResponse = true;
        } else if (gControllerUpdate) {
            gControllerUpdateHasResponse = true;
        }
    }

    /**
     * 请求失败，按无新版本处理
     *
     * @param errorMsg: 错误原因
     */
    @Override
    public void onReqFailed(String errorMsg) {
        // A failed request counts as "no new version" but still marks the pending check as
        // answered, so the timer restores the button instead of waiting for the timeout.
        UpdateManager.isNew = false;

        //此处表示已收到响应，通知定时器，不再进行计时
        if (gCheckNewVersion) {
            gHasResponse = true;
        } else if (gControllerUpdate) {
            gControllerUpdateHasResponse = true;
        }
    }

    /*********************************************************************************************************/
    /*
     * 定时处理软件升级、固件升级和召唤救援的响应与超时，并刷新电压和温度显示
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (gCheckNewVersion) {
                gCheckNewVersionTime++;
            }

            // A response ends the check: checkUpdateInfo runs on the UI thread, gAPPIsHex is set
            // false to mark the result as a display app, and the counter resets.
            if (gHasResponse) {
                gHasResponse = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gUpmanager.checkUpdateInfo();
                        UpdateManager.gAPPIsHex = false;
                        btUpdate.setBackground(getResources().getDrawable(R.drawable.jianbian));
                        btUpdate.setText(getResources().getString(R.string.display_update));
                    }
                });
                gCheckNewVersion = false;
                gCheckNewVersionTime = 0;
            }

            // After 60 ticks, about 12 seconds without a reply, the check is abandoned and a
            // timeout tip is shown.
            if (gCheckNewVersionTime >= 60) {
                gCheckNewVersionTime = 0;
                gCheckNewVersion = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btUpdate.setBackground(getResources().getDrawable(R.drawable.jianbian));
                        btUpdate.setText(getResources().getString(R.string.display_update));
                        WorkActivity.showTipDialog(getResources().getString(R.string.outtime), AboutActivity.this);
                    }
                });
            }

            /*****************************************控制器升级相关******************************************/
            if (gControllerUpdate) {
                gControllerUpdateTime++;
            }

            if (gControllerUpdateHasResponse) {
                gControllerUpdateHasResponse = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gUpmanager.checkUpdateInfo();
                        // Marking the result as firmware lets onDownloadComplte open the
                        // controller burn dialog when this download finishes in mode 1.
                        UpdateManager.gAPPIsHex = true;
                        btControllerUpdate.setBackground(getResources().getDrawable(R.drawable.jianbian));
                        btControllerUpdate.setText(getResources().getString(R.string.controller_update));
                    }
                });
                gControllerUpdate = false;
                gControllerUpdateTime = 0;
            }

            if (gControllerUpdateTime >= 60) {
                gControllerUpdateTime = 0;
                gControllerUpdate = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btControllerUpdate.setBackground(getResources().getDrawable(R.drawable.jianbian));
                        btControllerUpdate.setText(getResources().getString(R.string.controller_update));
                        WorkActivity.showTipDialog(getResources().getString(R.string.outtime), AboutActivity.this);
                    }
                });
            }

            /******************************************召唤救援相关************************************************/
            if (gCallForHelp) {
                gCheckCallForHelpTime++;
            }

            // On a reply the button is restored and the result shown; this branch clears
            // gCallForHelp but leaves gCheckCallForHelpTime unchanged.
            if (gCallForHelpHasResponse) {
                gCallForHelpHasResponse = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btCallHelp.setBackground(getResources().getDrawable(R.drawable.jianbian));
                        btCallHelp.setText(getResources().getString(R.string.remote_help));
                        if (gCallHelpResponseCode.equals("0")) {
                            WorkActivity.showTipDialog(getResources().getString(R.string.call_send), AboutActivity.this);
                        } else {
                            WorkActivity.showTipDialog(getResources().getString(R.string.call_fail) + gCallHelpResponseMsg, AboutActivity.this);
                        }
                    }
                });
                gCallForHelp = false;
            }

            if (gCheckCallForHelpTime >= 60) {
                gCheckCallForHelpTime = 0;
                gCallForHelp = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btCallHelp.setBackground(getResources().getDrawable(R.drawable.jianbian));
                        btCallHelp.setText(getResources().getString(R.string.remote_help));
                        WorkActivity.showTipDialog(getResources().getString(R.string.outtime), AboutActivity.this);
                    }
                });
            }

            /******************************UI更新****************************************************/
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String power = String.format(Locale.ENGLISH, "%.1f", WorkActivity.gPower);
                    String boardTemp = String.format(Locale.ENGLISH, "%.1f", WorkActivity.gTemp);
                    tvPower.setText(String.format("%s%sV", getResources().getString(R.string.power_voltage), power));
                    tvTemp.setText(String.format("%s%s℃", getResources().getString(R.string.mainboard_temp), boardTemp));
                    if (WorkActivity.gIsSpring) {
                        int cpuTemp = WorkActivity.getCpuTemp();
                        tvCpuTemp.setText(String.format("%s%d℃", getResources().getString(R.string.cpu_temp), cpuTemp));
                    }
                }
            });
        }
    };


    /*********************************************************************************************************/
    /*
     * 初始化定时器，1s后启动，每200ms执行一次
     */
    private void initTimer() {
        // A TimerTask can be scheduled only once, so task is tied to this activity's single timer.
        timer = new Timer();
        timer.schedule(task, 1000, 200);
    }

    /********************************************************************************************************/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the task and timer ends the posting of UI updates to views of a destroyed
        // activity.
        task.cancel();
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }

    /*******下载完成通知，固件下载完成后弹出升级提示框进行设备烧录*********/
    @Override
    public void onDownloadComplte(String fileDir, int mode) {
        // Mode 1 acts only on firmware downloads, where gAPPIsHex is true: it turns the
        // WorkActivity timer switch off, pauses 50 ms, then shows the burn dialog for fileDir.
        // Mode 1 with a display app download does nothing here.
        if (mode == 1) {
            if (UpdateManager.gAPPIsHex) {
                WorkActivity.gTimerContorlTriger = false;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //显示升级提示框
                gUpdateControllerManager.showDownloadDialog(fileDir);
            }
        } else if (mode == 2) {
            // Mode 2 turns the timer switch back on, waits two seconds, then shows the controller
            // version currently held by WorkActivity.
            WorkActivity.gTimerContorlTriger = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvControllerVersion.setText(getResources().getString(R.string.controller_version) + WorkActivity.gControllerVersion);
                }
            });
        }
    }

    public void btHelpClick(View v) {
        // Coordinates are narrowed to float and handed over through static fields, which must be
        // set before the activity starts.
        OnlineServerActivity.gLon = (float) gLoc.getLon();
        OnlineServerActivity.gLat = (float) gLoc.getLat();
        Intent intent = new Intent(this, OnlineServerActivity.class);
        startActivity(intent);
    }


    //接收核心板返回的定位信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo gLoc) {
        // Delivered on the main thread; the stored location is later read by onReqSuccess for the
        // download URL and by btHelpClick.
        this.gLoc = gLoc;
        LogUtil.i("eventbus", gLoc.getUtcTime() + " lon:" + gLoc.getLon());
    }

    public void btBuySimClicked(View view) {
        // The goods type is passed through a static field, so it must be set before
        // BuyGoodsActivity starts; the RTK handler below does the same with the NTRIP type.
        BuyGoodsActivity.gGoodsType = BuyGoodsActivity.gGoodsIsSIM;
        Intent intent = new Intent(context, BuyGoodsActivity.class);
        startActivity(intent);
    }

    public void btBuyRtkClicked(View view) {
        BuyGoodsActivity.gGoodsType = BuyGoodsActivity.gGoodsIsNTRIP;
        Intent intent = new Intent(context, BuyGoodsActivity.class);
        startActivity(intent);
    }
}

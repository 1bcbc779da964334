/*
 * Runs two timed valve tests judged from GNSS height readings and shows the current GNSS status.
 * The button handlers start a test by recording its state and setting WorkActivity.gTestValv and
 * gTestOff. A one-second Timer task then advances whichever test is running, judges it from the
 * latest LocationInfo and reports the result in a tip dialog on the UI thread. gLoc is replaced on
 * the main thread by EventBus events and read on the timer thread. Only one test runs at a time, a
 * running test is abandoned when the status code is neither 4 nor 6, and Back is blocked so the
 * save-and-back button is the exit.
 */
package com.example.gnsslevel.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.LogUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ValvTestActivity extends BaseActivity {
    /**
     * True while the orientation test or the check test runs; set by the click handlers and
     * cleared by the timer task when a test ends or is aborted.
     */
    private boolean gEnsureValvOrien,gCheckValv;
    private Button btEnsureValvOrien,btCheckValv;
    private TextView tvGnssStatus;


    /**
     * Number of one-minute averaging buckets in the check test, so its sampling phase lasts 30
     * minutes.
     */
    private final int gTestCount = 30;
    /**
     * gTestHeight holds each bucket's average height, gTotalHeight its running sum and
     * gTestHeightNum its sample count.
     */
    private float[] gTestHeight = new float[gTestCount];
    private float[] gTotalHeight = new float[gTestCount];
    private float gMiddleHeight,gMinHeight,gMaxHeight;
    private float gTotalMaxHeight,gTotalMinHeight;
    private int[] gTestHeightNum = new int[gTestCount];
    /**
     * Ticks spent in the current orientation attempt, and how many attempts have failed so far.
     */
    private int gEnsureValvOrienTime,gensureValvOrienCount;
    /**
     * Ticks since the check test began, one per timer run.
     */
    private int gCheckValvTime;

    /**
     * A default LocationInfo until the first EventBus event replaces it.
     */
    private LocationInfo gLoc = new LocationInfo();
    private SharedPreferences gSp;
    private Timer timer;

    /**
     * Called once from onCreate; the timer is cancelled in onDestroy.
     */
    private void initTimer() {
        timer = new Timer();
        timer.schedule(task, 1000L, 1000L); //1秒执行一次
    }

    TimerTask task = new TimerTask() {
        public void run() {

            // A status code other than 4 or 6 aborts whichever test is running, resets the valve
            // flags and both buttons, and asks the user to wait for a fix. Because the flags are
            // cleared here, the two test blocks below are skipped on this tick.
            if((gLoc.getStatus()!=4 && gLoc.getStatus()!=6) && (gEnsureValvOrien || gCheckValv == true)){
                WorkActivity.gTestValv = false;
                WorkActivity.gTestOff = 0;
                gEnsureValvOrien = false;
                gCheckValv = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix_wait), ValvTestActivity.this);
                        btEnsureValvOrien.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
                        btEnsureValvOrien.setText(getResources().getString(R.string.valv_cali_start));
                        btCheckValv.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
                        btCheckValv.setText(getResources().getString(R.string.valv_cali_start));
                    }
                });
            }

            if(gEnsureValvOrien){
                gEnsureValvOrienTime++;
                // After 30 ticks the attempt passes if the height fell more than 0.05 below the
                // start height: 10.00 at start and 9.93 now gives 0.07, a pass.
                if(gEnsureValvOrienTime>=30){
                    if ((gMiddleHeight - gLoc.getHeight()) > 0.05) {
                        WorkActivity.gTestValv = false;
                        gEnsureValvOrien = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WorkActivity.showTipDialog(getResources().getString(R.string.valv_test_success), ValvTestActivity.this);
                                btEnsureValvOrien.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
                                btEnsureValvOrien.setText(getResources().getString(R.string.valv_cali_start));
                            }
                        });
                    } else {
                        // A failed attempt reverses the valve direction and starts another 30-tick
                        // attempt, still measured against the first start height. A second failure
                        // ends the test; after two reversals the direction is back where it began.
                        GnssLevelPara.gValvOrientionIsForward = !GnssLevelPara.gValvOrientionIsForward;  //swap
                        gEnsureValvOrienTime=0;
                        gensureValvOrienCount++;
                        if(gensureValvOrienCount>=2){
                            WorkActivity.gTestValv = false;
                            gEnsureValvOrien = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WorkActivity.showTipDialog(getResources().getString(R.string.valv_test_fail), ValvTestActivity.this);
                                    btEnsureValvOrien.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
                                    btEnsureValvOrien.setText(getResources().getString(R.string.valv_cali_start));
                                }
                            });
                        }
                    }

                }
            }


            if(gCheckValv){
                gCheckValvTime++;
                // The first 60 ticks run with the flags set by the click handler; from tick 60 on
                // they are cleared on every tick and one height is sampled per second.
                if(gCheckValvTime>=60) {
                    WorkActivity.gTestOff = 0;
                    WorkActivity.gTestValv = false;
                    // Ticks 60-119 give bucket 0, 120-179 bucket 1, up to 1800-1859 for bucket 29;
                    // tick 1860 gives 30, which ends the test.
                    int bucket = (gCheckValvTime - 60) / 60;

                    if (bucket < gTestCount) {
                        gTotalHeight[bucket] += gLoc.getHeight();
                        gTestHeightNum[bucket]++;

                        // Every tick in a later bucket recomputes the previous bucket's average;
                        // each bucket gets 60 samples, so its count is never zero here.
                        if (bucket > 0) {
                            gTestHeight[bucket - 1] = gTotalHeight[bucket - 1] / gTestHeightNum[bucket - 1];//平均
                        }
                    } else {
                        // The last bucket has no following bucket to average it, so its average is
                        // taken here before the spread is measured.
                        gTestHeight[gTestCount - 1] = gTotalHeight[gTestCount - 1]/gTestHeightNum[gTestCount - 1]; //最后一个平均
                        float min,max;
                        max = min = gTestHeight[0];
                        // The else-if is enough: a value above max is already above min, so it
                        // cannot also be a new minimum.
                        for (bucket = 0; bucket < gTestCount; bucket++) {
                            if (gTestHeight[bucket] > max)
                                max = gTestHeight[bucket];
                            else if (gTestHeight[bucket] < min)
                                min = gTestHeight[bucket];
                        }
                        // Minute averages spread over more than 0.05 give the replace-valve tip:
                        // averages from 12.31 to 12.38 give 0.07.
                        if ((max-min) > 0.05f) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WorkActivity.showTipDialog(getResources().getString(R.string.valv_test_replace_valv), ValvTestActivity.this);
                                    btCheckValv.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
                                    btCheckValv.setText(getResources().getString(R.string.valv_cali_start));
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WorkActivity.showTipDialog(getResources().getString(R.string.valv_test_valv_ok), ValvTestActivity.this);
                                    btCheckValv.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
                                    btCheckValv.setText(getResources().getString(R.string.valv_cali_start));
                                }
                            });
                        }
                        // Cleared after the result is posted, so the next tick no longer enters
                        // this block.
                        gCheckValv = false;
                    }
                }
            }

            // Refreshes the status label on every tick, whether or not a test runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String status;
                    // The code-to-text mapping depends on the configured source: when gGNSSSource
                    // equals gGnssSourceIsIMU, codes 4 and 6 show the gdps and fix strings,
                    // otherwise codes 2 and 4 do. Any unlisted code shows gnss_single.
                    if(SysPara.gGnssSourceIsIMU==SysPara.gGNSSSource){
                        switch (gLoc.getStatus()){
                            case 0:
                                status = getResources().getString(R.string.gnss_no);
                                break;
                            case 4:
                                status = getResources().getString(R.string.gnss_gdps);
                                break;
                            case 5:
                                status = getResources().getString(R.string.gnss_float);
                                break;
                            case 6:
                                status = getResources().getString(R.string.gnss_fix);
                                break;
                            default:
                                status = getResources().getString(R.string.gnss_single);
                                break;

                        }
                    }else{
                        switch (gLoc.getStatus()){
                            case 0:
                                status = getResources().getString(R.string.gnss_no);
                                break;
                            case 2:
                                status = getResources().getString(R.string.gnss_gdps);
                                break;
                            case 4:
                                status = getResources().getString(R.string.gnss_fix);
                                break;
                            case 5:
                                status = getResources().getString(R.string.gnss_float);
                                break;
                            default:
                                status = getResources().getString(R.string.gnss_single);
                                break;
                        }
                    }
                    tvGnssStatus.setText(status);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valv_test);

        btEnsureValvOrien = (Button)findViewById(R.id.bt_ensureValvOrien);
        btCheckValv = (Button)findViewById(R.id.bt_checkValv);
        tvGnssStatus = (TextView)findViewById(R.id.tv_valvTestGnssStatus);
        initTimer();
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread and swaps in each posted LocationInfo, which the timer task then
     * reads on its own thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo locationInfo) {
        gLoc = locationInfo;
        LogUtil.i("eventbus", locationInfo.getUtcTime() + " lon:" + locationInfo.getLon());
    }

    /**
     * Ignored while an orientation test already runs and refused with a tip while a check runs.
     * The current height becomes the reference gMiddleHeight, counters restart, and gTestOff is
     * set to 1.
     */
    public void btEnsureValvOrienClicked(View view){
        if(gEnsureValvOrien)
            return;

        if(gCheckValv){
            WorkActivity.showTipDialog(getResources().getString(R.string.valv_checking_pressure),this);
            return;
        }

        gEnsureValvOrien = true;
        gEnsureValvOrienTime = 0;
        gensureValvOrienCount = 0;
        gMiddleHeight = (float) gLoc.getHeight();
        WorkActivity.gTestOff = 1;
        WorkActivity.gTestValv = true;

        btEnsureValvOrien.setBackground(getResources().getDrawable(R.drawable.grey));
        btEnsureValvOrien.setText(getResources().getString(R.string.checking));
    }

    /**
     * A running orientation test is tested first so the user gets a tip; a repeat press during a
     * check is silently ignored. A new check restarts its clock and sets gTestOff to -1.
     */
    public void btCheckValvClicked(View view){
        if(gEnsureValvOrien){
            WorkActivity.showTipDialog(getResources().getString(R.string.valv_checking_orientation),this);
            return;
        }

        if(gCheckValv)
            return;

        gCheckValv = true;
        gCheckValvTime = 0;
        // Each run averages only its own minutes.
        Arrays.fill(gTotalHeight, 0);
        Arrays.fill(gTestHeightNum, 0);
        WorkActivity.gTestOff = -1;
        WorkActivity.gTestValv = true;

        btCheckValv.setBackground(getResources().getDrawable(R.drawable.grey));
        btCheckValv.setText("检测中....");
    }

    /**
     * Clears the valve flags before finishing, since Back is blocked and this button is the exit.
     */
    public void btTestValvSaveAndBackClick(View view){
        WorkActivity.gTestOff = 0;
        WorkActivity.gTestValv = false;
        finish();
    }

    /**
     * Consumes both the down and up events of the Back key; every other key is passed on normally.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        EventBus.getDefault().unregister(this);
        // The timer no longer ends a running test, so its valve command is stopped here.
        if (gEnsureValvOrien || gCheckValv) {
            WorkActivity.gTestOff = 0;
            WorkActivity.gTestValv = false;
        }
    }

}

/*
 * Runs a two-phase job: first it measures the shovel's height travel, then it counts fixed GNSS
 * points while the outline is drawn. A one-second TimerTask steps the measurement by its tick
 * count and drives valve commands through WorkActivity.gTestValv and gTestOff. Each tick it also
 * posts a UI refresh that shows status and speed, counts points and redraws the GL view. EventBus
 * handlers on the main thread supply the latest LocationInfo, which the timer reads, and add
 * BackCoverInfo edge points to the renderer. The Start button arms the measurement, the timer
 * completes it, and only after that can Complete return RESULT_PLANE_SET.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.MeasureGLRender;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.BackCoverInfo;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlatBaseHeightAroundActivity extends BaseActivity {

    //我的GLRender
    private MeasureGLRender MyGLRender;
    //GLSurfaceView
    private GLSurfaceView glSurfaceView;
    /**
     * Starts as an empty LocationInfo so the timer can read heights and speed before the first
     * location event. Each later event replaces it.
     */
    private LocationInfo gCurLoc = new LocationInfo();
    private Context context;
    private TextView tvNum;
    private TextView tvGnssStatus;
    private TextView tvGnssSpeed;
    /**
     * Goes up by one per timer tick while the fix holds and collection is on, so it counts seconds
     * of fixed collection and not distinct events.
     */
    private int gCollectNum;
    //开始测量铲高值标志位
    private boolean gStartMeasureShovelHeight;
    //开始接收点位标志位
    private boolean gStartToCollectPoints;
    //铲仰到最大位置时的高度值
    private float gMaxShovelHeight;
    //铲仰到最大高度后总高度值
    private float gTotalMaxShovelHeight;
    //铲仰到最小位置时的高度值
    private float gMinShovelHeight;
    //铲仰到最小高度后总高度值
    private float gTotalMinShovelHeight;
    private ProgressBar pbMeasureShovelHeight;
    private Button btStartMeasureShovelHeight;
    private LinearLayout llShoveInfo;
    private RelativeLayout rlMeasureInfo;
    //量取铲断时间参数
    private int gMeasureShovelTime;
    /**
     * Cancelled in onDestroy; until then it keeps firing after the activity leaves the foreground.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flat_base_height_around);

        this.context = this;
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glv_main_demo);
        MyGLRender = new MeasureGLRender();
        glSurfaceView.setRenderer(MyGLRender);
        // In WHEN_DIRTY mode frames are drawn only on requestRender, which the timer's UI runnable
        // calls once per second.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The renderer's coverage holds this same list, so points added later by
        // onGetStickyEvent(BackCoverInfo) show on the next render without being registered again.
        MyGLRender.gCoverage.add(MyGLRender.triangleList);

        tvNum = (TextView) findViewById(R.id.tv_collevtCount);
        tvGnssStatus = (TextView) findViewById(R.id.tv_aroundCollectPageGnssStatus);
        this.btStartMeasureShovelHeight = (Button) findViewById(R.id.bt_startMeasureShovelHeight);
        pbMeasureShovelHeight = (ProgressBar) findViewById(R.id.pb_measureStep);
        llShoveInfo = (LinearLayout) findViewById(R.id.ll_measureShoveHeight);
        rlMeasureInfo = (RelativeLayout) findViewById(R.id.rl_collectInfo);
        tvGnssSpeed = (TextView) findViewById(R.id.tv_flatBaseHeightRoundSpeed);

        //创建定时器
        timer=new Timer();
        // The first run is after 100 ms and later runs are every 1000 ms, so gMeasureShovelTime
        // counts roughly seconds since Start was pressed.
        timer.schedule(task, 100, 1000);//每1s计算一次

        // 注册事件总线EventBus
        EventBus.getDefault().register(this);
    }

    //每1S执行一次的 定时任务
    TimerTask task=new TimerTask() {
        @Override
        public void run() {
            // The measurement runs by tick count: ticks 1–9 only let the shovel settle under the
            // command set by the Start button, and ticks 10–19 add ten height samples to the min
            // total. Ticks 20–29 average them and send gTestOff=-1, ticks 30–39 add ten samples to
            // the max total, and tick 40 finishes.
            if(gStartMeasureShovelHeight){

                //计时
                gMeasureShovelTime++;
                // The divisor 10 matches the ten ticks, 10 to 19, in which samples are added; if
                // the window changes, the divisors must change too.
                if(gMeasureShovelTime>=10 && gMeasureShovelTime<20){
                    //平铲断时间范围内，叠加铲高值。
                    gTotalMinShovelHeight+=gCurLoc.getHeight();
                }
                else if(gMeasureShovelTime>=20 && gMeasureShovelTime<30){
                    //求铲高平均值
                    gMinShovelHeight=gTotalMinShovelHeight/10f;
                    //向平铲发送铲仰指令
                    WorkActivity.gTestValv=true;
                    // This branch runs on every tick from 20 to 29, so the average and command are
                    // reapplied each second. The result stays the same because the total no longer
                    // changes.
                    WorkActivity.gTestOff=-1;
                }
                else if(gMeasureShovelTime>=30  && gMeasureShovelTime<40){
                    //叠加铲高值
                    gTotalMaxShovelHeight+=gCurLoc.getHeight();
                }
                else if(gMeasureShovelTime>=40){
                    //求铲高平均值
                    gMaxShovelHeight=gTotalMaxShovelHeight/10f;
                    //向平铲发送铲断指令
                    WorkActivity.gTestValv=false;
                    WorkActivity.gTestOff=0;
                    //计时清零
                    gMeasureShovelTime=0;
                    //停止量取
                    gStartMeasureShovelHeight=false;
                    //开始接收修正点位
                    gStartToCollectPoints=true;
                    //在GnssLevelPara中记录该值
                    GnssLevelPara.gStartCollect=true;
                    // Worked example: a min average of 1.20 m and a max average of 1.65 m store a
                    // shovel height of 0.45 m. This value is kept in GnssLevelPara for use after
                    // the activity closes.
                    GnssLevelPara.gShovelHeight=gMaxShovelHeight-gMinShovelHeight;
                    //弹窗提示测量外边界
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String s= String.format(Locale.ENGLISH,"%.2f",GnssLevelPara.gShovelHeight);

                            WorkActivity.showTipDialog(String.format("%s%s m。%s",getResources().getString(R.string.complement_height),s,getResources().getString(R.string.collet_around)),FlatBaseHeightAroundActivity.this);

                            btStartMeasureShovelHeight.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_ensure));
                            btStartMeasureShovelHeight.setText(getResources().getString(R.string.start_measure_shovel_height));
                            llShoveInfo.setVisibility(View.GONE);
                            rlMeasureInfo.setVisibility(View.VISIBLE);
                        }
                    });

                }

            }


            // Posted on every tick, whether or not a measurement is running, so status, speed,
            // point count and redraw update once a second throughout.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //GNSS状态
                    tvGnssStatus.setText(WorkActivity.gGnssStatusStr);

                    String s = String.format(Locale.ENGLISH,"%.1f",gCurLoc.getSpeed());
                    tvGnssSpeed.setText(String.format("%s%s Km/h",getResources().getString(R.string.gnss_speed),s));

                    //显示已经收集的坐标点数
                    if (WorkActivity.gGNSSFixed && gStartToCollectPoints) {
                        gCollectNum += 1;
                    }
                    tvNum.setText(String.format("%s:%d",getResources().getString(R.string.points_num),gCollectNum));

                    //进度条
                    pbMeasureShovelHeight.setProgress(gMeasureShovelTime);

                    //若未达到RTK固定，停止量取铲高
                    if (!WorkActivity.gGNSSFixed && gStartMeasureShovelHeight) {

                        //向平铲发送铲断指令
                        WorkActivity.gTestValv=false;
                        WorkActivity.gTestOff=0;
                        //计时清零
                        gMeasureShovelTime=0;
                        //停止量取
                        gStartMeasureShovelHeight=false;
                        gTotalMaxShovelHeight=0;
                        gTotalMinShovelHeight=0;

                        //提示框
                        WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix_wait),FlatBaseHeightAroundActivity.this);

                        btStartMeasureShovelHeight.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_ensure));
                        btStartMeasureShovelHeight.setText(getResources().getString(R.string.start_measure_shovel_height));

                    }
                    //重新绘制
                    glSurfaceView.requestRender();

                }
            });



        }
    };



    @Subscribe(threadMode = ThreadMode.MAIN)//在主线程中执行
    public void onGetStickyEvent(LocationInfo cur_location) {
        // Replaces the object the timer samples, so each timer tick reads whichever location
        // arrived last.
        this.gCurLoc = cur_location;
        MyGLRender.gRealX=cur_location.getX();
        MyGLRender.gRealY=cur_location.getY();
        // The renderer takes the vehicle position and heading straight from each location update,
        // and they appear on the next requested frame.
        MyGLRender.gBearing=(float)cur_location.getOritation();
    }

    //获取到后盖信息后
    @Subscribe(threadMode = ThreadMode.MAIN)//在主线程中执行
    public void onGetStickyEvent(BackCoverInfo info) {
        //记录新产生的两点
        MyGLRender.triangleList.add(info.getLeftPoint());
        MyGLRender.triangleList.add(info.getRightPoint());
    }

    public void btStartMeasureShovelHeightClicked(View view){
        //开始量取铲高
        gStartMeasureShovelHeight=true;
        btStartMeasureShovelHeight.setBackground(ContextCompat.getDrawable(context,R.drawable.grey));
        btStartMeasureShovelHeight.setText(getResources().getString(R.string.checking));
        gTotalMaxShovelHeight=0;
        gTotalMinShovelHeight=0;
        gMeasureShovelTime=0;

        //不收集坐标点
        gStartToCollectPoints=false;
        GnssLevelPara.gStartCollect=false;
        //向平铲发送指令
        WorkActivity.gTestValv=true;
        // The first valve command, held through ticks 1–19; tick 20 changes it to -1.
        WorkActivity.gTestOff=1;
    }

    public void btCompleteMeasureShovelHeightClicked(View view){

        //若未采点，需提示采点
        if (!GnssLevelPara.gStartCollect){
            WorkActivity.showTipDialog(getResources().getString(R.string.complete_collect_point),this);
        }
        else {
            GnssLevelPara.gEndCollect=true;
            GnssLevelPara.gStartCollect=false;
            // The caller gets RESULT_PLANE_SET with no data Intent; results travel through
            // GnssLevelPara's static fields.
            setResult(WorkActivity.RESULT_PLANE_SET,null);
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the timer cancelled a running measurement would not end, so its valve command is
        // stopped here.
        timer.cancel();
        if (gStartMeasureShovelHeight) {
            WorkActivity.gTestValv=false;
            WorkActivity.gTestOff=0;
        }
        // 解除注册
        EventBus.getDefault().unregister(this);
    }
}

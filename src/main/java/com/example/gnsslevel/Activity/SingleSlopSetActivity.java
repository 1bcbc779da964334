/*
 * Sets a single-slope reference plane from two GNSS-marked points A and B, using the latest
 * position delivered through EventBus. Marking B requires A to be marked first and to be at least
 * 5 m away horizontally. Marking B then fills two linked fields, the height offset and the percent
 * slope, and each field recomputes the other while it has focus. Calc turns the height offset into
 * plane coefficients in the shared GnssLevelPara, sets the completion flags and returns
 * RESULT_PLANE_SET. A 100 ms timer shows GNSS status and distance, and when gEndCollect is set on
 * opening, the saved slope is shown with both points counted as marked.
 */
package com.example.gnsslevel.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleSlopSetActivity extends BaseActivity {

    /**
     * Holds a fresh LocationInfo until the first event arrives, then is replaced by each event.
     */
    private LocationInfo gCurLoc =new LocationInfo();

    private EditText etSlopAB,etSlopABHeightOff;
    private LinearLayout ll_heightOffAB,ll_slopAB;
    private TextView tvAOK,tvBOK,tvDisInfo,tvGnssStatus;
    private Button btBPoint,btCalc;
    /**
     * Horizontal distance from A to the current position, refreshed by the timer only while A is
     * marked and B is not; btSingleBClicked refuses B below 5.0.
     */
    double curPointDisToA;
    /**
     * True only while the matching field has focus, so only typing in a field recalculates the
     * other one and the resulting setText does not bounce back.
     */
    private  boolean gSetSlop,gSetHeightOff;
    private  boolean MarkA,MarkB;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_slop_set);
        etSlopAB=(EditText)findViewById(R.id.et_singleSlopab);
        tvAOK=(TextView)findViewById(R.id.tx_singleAOk);
        tvBOK=(TextView)findViewById(R.id.tx_singleBOk);

        btBPoint=(Button)findViewById(R.id.bt_singleBPoint);
        btCalc=(Button)findViewById(R.id.bt_singleCalc);
        etSlopABHeightOff=(EditText)findViewById(R.id.et_singleSlopabHeightOff);
        ll_heightOffAB=(LinearLayout)findViewById(R.id.ll_singleHeightOffAB);
        ll_slopAB=(LinearLayout)findViewById(R.id.ll_singleSlopAB);
        tvDisInfo=(TextView)findViewById(R.id.tv_singleDisInfo);
        tvGnssStatus=findViewById(R.id.tv_singleGnssStatus);
        etSlopAB.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSlopABHeightOff.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSlopAB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetSlop=b;
            }
        });
        etSlopABHeightOff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetHeightOff=b;
            }
        });
        etSlopAB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(gSetSlop){
                    try
                    {
                        // An empty or partial entry such as "-" fails to parse and leaves the
                        // other field as it is.
                        float curAbSlop=Float.parseFloat(etSlopAB.getText().toString().trim());
                        // Slope is in percent, meaning height per 100 m of AB: with gABDis 25 and
                        // slope 2, the offset is 25/100*2 = 0.50.
                        float curAbHeight=(float)GnssLevelPara.gABDis/100*curAbSlop;
                        etSlopABHeightOff.setText(String.format(Locale.ENGLISH,"%.2f",curAbHeight));
                    }catch (Exception e)
                    {
                        //incorrect number
                    }
                }
            }
        });
        etSlopABHeightOff.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(gSetHeightOff){
                    try
                    {
                        float abHeightOff=Float.parseFloat(etSlopABHeightOff.getText().toString().trim());
                        abHeightOff*=100;
                        // Inverse of the slope conversion: an offset of 0.50 over 25 m gives
                        // 0.50*100/25 = 2.00.
                        float curAbSlop=abHeightOff/(float)GnssLevelPara.gABDis;
                        etSlopAB.setText(String.format(Locale.ENGLISH,"%.2f",curAbSlop));
                    }catch (Exception e)
                    {
                        //incorrect number
                    }
                }
            }
        });
        // Refreshes the status and distance text every 100 ms. The task runs off the main thread,
        // so it posts to the UI thread. Cancelled in onDestroy.
        timer = new Timer();
        timer.schedule(task,100,100);

        // A plane was already computed, so the saved slope and its derived offset are restored and
        // both points count as marked, letting Calc run again without re-marking.
        if(GnssLevelPara.gEndCollect)
        {
            ll_heightOffAB.setVisibility(View.VISIBLE);
            ll_slopAB.setVisibility(View.VISIBLE);
            etSlopAB.setText(String.format(Locale.ENGLISH,"%.2f",GnssLevelPara.gSlopAB));
            etSlopABHeightOff.setText(String.format(Locale.ENGLISH,"%.2f",GnssLevelPara.gABDis/100.0*GnssLevelPara.gSlopAB));
            MarkA=true;
            MarkB=true;
            tvAOK.setVisibility(View.VISIBLE);
            tvBOK.setVisibility(View.VISIBLE);
            btBPoint.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_ensure));
            btCalc.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_ensure));
        }
        // Registration comes after the views are set up and is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo locationInfo)
    {
        // Delivered on the main thread, so the timer's UI runnable and the button handlers all
        // read gCurLoc on that thread.
        gCurLoc=locationInfo;
        LogUtil.i("eventbus","" + locationInfo.getUtcTime()+" lon:"+locationInfo.getLon() );
    }
    public void btSingleAClicked(View v)
    {
                if (WorkActivity.gGNSSFixed==false) {
                    WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix),SingleSlopSetActivity.this);
                    return;
            }

        // A is written into the shared GnssLevelPara, overwriting any earlier A.
        GnssLevelPara.gSlopAX= gCurLoc.getX();
        GnssLevelPara.gSlopAY= gCurLoc.getY();
        GnssLevelPara.gSlopAHeight= gCurLoc.getHeight();
        MarkA=true;
        // B has to be marked again from the new A; the timer tracks the distance to A until then.
        MarkB=false;
        tvBOK.setVisibility(View.INVISIBLE);
        tvAOK.setVisibility(View.VISIBLE);
        btBPoint.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_ensure));
    }

    /**
     * Distance on the x/y grid only, ignoring height; A at (0,0) and a point at (3,4) give 5.0.
     */
    private double calcABDis(double x,double y)
    {
        double dx=x-GnssLevelPara.gSlopAX;
        double dy=y-GnssLevelPara.gSlopAY;
        return Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2));
    }
    public void btSingleBClicked(View v)
    {
        if(!MarkA)
        {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_a_fist),SingleSlopSetActivity.this);
            return;
        }
        if(WorkActivity.gGNSSFixed==false) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), SingleSlopSetActivity.this);
            return;
        }
        // This value comes from the timer's last refresh, not from gCurLoc at this moment, so it
        // can lag by one 100 ms tick.
        if(curPointDisToA<5.0)
        {
            WorkActivity.showTipDialog(getResources().getString(R.string.ab_too_short), SingleSlopSetActivity.this);
            return;
        }
        GnssLevelPara.gSlopBX= gCurLoc.getX();
        GnssLevelPara.gSlopBY= gCurLoc.getY();
        GnssLevelPara.gSlopBHeight= gCurLoc.getHeight();
        MarkB=true;
        // The AB length fixed here is the divisor for every later slope conversion and for the
        // plane.
        GnssLevelPara.gABDis= calcABDis(GnssLevelPara.gSlopBX, GnssLevelPara.gSlopBY);
        tvBOK.setVisibility(View.VISIBLE);
        ll_heightOffAB.setVisibility(View.VISIBLE);
        ll_slopAB.setVisibility(View.VISIBLE);
        tvDisInfo.setText(String.format(Locale.ENGLISH,"AB: %.2fm", GnssLevelPara.gABDis));
        //calc height_off
        float curAbHeightOff=(float)(GnssLevelPara.gSlopAHeight- GnssLevelPara.gSlopBHeight);
        // The offset is A minus B, so a B lower than A gives positive values; A at 10.30, B at
        // 10.05 and AB 25 give 0.25 and 100/25*0.25 = 1.00.
        float curAbSlop=(float)(100.0/GnssLevelPara.gABDis*curAbHeightOff);
        etSlopABHeightOff.setText(String.format(Locale.ENGLISH,"%.2f",curAbHeightOff));
        etSlopAB.setText(String.format(Locale.ENGLISH,"%.2f",curAbSlop));
        btCalc.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_ensure));
    }
    public void btSingleCalcClicked(View v)
    {
        float curAbHeightOff;
        try
        {
            // Any parse failure, including an empty field, stops here with a tip and leaves the
            // shared plane values unchanged.
            curAbHeightOff=Float.parseFloat(etSlopABHeightOff.getText().toString().trim());
        }
        catch (Exception e)
        {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect),SingleSlopSetActivity.this);
            return;
        }
        try
        {
            // The typed slope is saved for restoring the page on reopening, while the plane below
            // is built from the height offset.
            GnssLevelPara.gSlopAB=Float.parseFloat(etSlopAB.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect),SingleSlopSetActivity.this);
            return;
        }
        // A zero offset is refused along with missing marks, ending in the tip below.
        if(MarkA && MarkB && curAbHeightOff!=0.0) {
            double pX = GnssLevelPara.gSlopAX;
            double pY = GnssLevelPara.gSlopAY;
            double pH = GnssLevelPara.gSlopAHeight;

            // A helper point lni lies 100 m from A at right angles to AB, because (AY-BY, BX-AX)
            // is AB turned by 90 degrees and scaling by 100/gABDis gives it length 100. A and lni
            // both get A's height and B gets A's height minus the offset. The plane z = gFlatA*x +
            // gFlatB*y + gFlatC is solved through these three points, so lines perpendicular to AB
            // stay level and height changes only along AB.
            double lniX = GnssLevelPara.gSlopAX + (GnssLevelPara.gSlopAY - GnssLevelPara.gSlopBY)*100 / GnssLevelPara.gABDis;
            double lniY = GnssLevelPara.gSlopAY + (GnssLevelPara.gSlopBX - GnssLevelPara.gSlopAX)*100 / GnssLevelPara.gABDis;
            double bX=GnssLevelPara.gSlopBX;
            double bY=GnssLevelPara.gSlopBY;

            double dx1=pX-lniX;
            double dx2 = lniX - bX;
            // (pH-pH) is the zero height difference between A and lni, and pH-curAbHeightOff is
            // B's height; eliminating gFlatC this way leaves two equations in gFlatA and gFlatB.
            double up=(pH-pH)*dx2-(pH-(pH-curAbHeightOff))*dx1;
            double down=(pY-lniY)*dx2-(lniY-bY)*dx1;
                    //计算bH值
            GnssLevelPara.gFlatB=up/down;
                    //计算aH值
            GnssLevelPara.gFlatA=((pH-pH)*dx2-(pY-lniY)*dx2*GnssLevelPara.gFlatB)/(dx1*dx2);
                    //计算C值
            GnssLevelPara.gFlatC=pH-GnssLevelPara.gFlatA*pX-GnssLevelPara.gFlatB*pY;
            // The completion flag makes a reopened page restore these values.
            GnssLevelPara.gEndCollect=true;
            GnssLevelPara.gStartCollect=false;
            GnssLevelPara.gFlatMode= 1;//单斜率

            // No extras are needed because every result lives in GnssLevelPara.
            setResult(WorkActivity.RESULT_PLANE_SET, null);
            finish();
        }
        else
        {
            // With gEndCollect cleared, a reopened page starts with no marks.
            GnssLevelPara.gEndCollect=false;
            GnssLevelPara.gStartCollect=false;
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_two_points),SingleSlopSetActivity.this);
        }
    }
    /**
     * Created with the instance, before onCreate schedules it; since a TimerTask can be scheduled
     * only once, each activity instance builds its own.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            SingleSlopSetActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvGnssStatus.setText(WorkActivity.gGnssStatusStr);
                    // Before B is marked, this shows the live distance used by the 5 m check;
                    // afterwards it shows the fixed AB length.
                    if(MarkA && !MarkB)
                    {
                        curPointDisToA=calcABDis( gCurLoc.getX(), gCurLoc.getY());
                        tvDisInfo.setText(String.format(Locale.ENGLISH,"A:%.2fm", curPointDisToA));
                    }else if(MarkA && MarkB)
                    {
                        tvDisInfo.setText(String.format(Locale.ENGLISH,"A:%.2fm", GnssLevelPara.gABDis));
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further UI posts once the page is gone, and unregistering ends location
        // events.
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }
}

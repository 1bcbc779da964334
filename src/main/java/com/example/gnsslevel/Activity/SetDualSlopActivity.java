/*
 * Lets the user mark three GNSS points A, B and C in that order, showing the live height on a
 * chart and the distance back to A, and turns them into two sloped planes that share B. B must be
 * at least 5 m horizontally from A, and C at least 5 m from B. Each leg gets a height offset and a
 * percent slope (offset × 100 / distance), and editing either field rewrites the other. On
 * calculate, calcFlatPara builds the AB plane into WorkActivity.gMyABFlat and the BC plane into
 * WorkActivity.gMyBCFlat, sets the GnssLevelPara flags and closes. The location events and the
 * one-second timer both feed gCurLoc.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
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

import com.example.gnsslevel.ChartUtils;
import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.MyFlatUtils;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.vec2;
import com.github.mikephil.charting.charts.LineChart;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetDualSlopActivity extends BaseActivity {
    private EditText etSlopAB, etSlopBC;
    private Button btAPoint, btBPoint, btCPoint, btCalc;
    private TextView tvAOK,tvBOK, tvCOK, tvDisInfo;
    private TextView tvDisToA, tvGnssStatus;
    private EditText etSlopABHeightOff, etSlopBCHeightOff;
    private LinearLayout ll_heightOffAB,ll_heightOffBC, ll_slopAB,ll_slopBC;
    private Context context;
    LineChart lineChart;
    /**
     * Counts timer ticks since A was marked; each tick's count becomes the x label of the next
     * chart entry.
     */
    private int gDataCount;
    /**
     * Horizontal distance from the latest fix to A. The timer thread writes it and the posted UI
     * runnable reads it.
     */
    private float gDisToA;
    /**
     * Each flag is true only while its EditText has focus. The text watchers check these flags so
     * that only the field the user is typing in rewrites its partner. When a watcher sets the
     * other field's text, that field's watcher sees its flag false and does nothing, so the two
     * never feed each other.
     */
    private boolean gSetABSlop,gSetACSlop,gSetABHeightOff,gSetACHeightOff;

    /**
     * Progress of the A → B → C marking. The click handlers check these flags to enforce that
     * order, and the timer checks gMarkA.
     */
    private boolean gMarkA, gMarkB, gMarkC;
    /**
     * Latest fix from the event bus. It starts as a blank LocationInfo, so marking before the
     * first event stores that blank object's coordinates.
     */
    private LocationInfo gCurLoc = new LocationInfo();
    final ChartUtils gChart = new ChartUtils();
    private Timer timer;

    /**
     * Binds the views and installs the slope/offset converters, then starts the timer. If
     * GnssLevelPara.gEndCollect is set, it restores a finished earlier session. It registers for
     * location events last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_dual_slop);
        context = this;
        tvDisToA = findViewById(R.id.tv_disToPointA);
        tvGnssStatus = findViewById(R.id.tv_dualSlopGnssStatus);

        lineChart = findViewById(R.id.chart_connectData);
        gChart.initStateChart(lineChart);

        etSlopAB = findViewById(R.id.et_dualslopab);
        etSlopBC = findViewById(R.id.et_dualslopbc);

        tvAOK = findViewById(R.id.tx_dualSlopaok);
        tvBOK = findViewById(R.id.tx_dualSlopbok);
        tvCOK = findViewById(R.id.tx_dualSlopcok);
        btAPoint = findViewById(R.id.bt_dualSlopapoint);
        btBPoint = findViewById(R.id.bt_dualSlopbpoint);
        btCPoint = findViewById(R.id.bt_dualSlopcpoint);
        btCalc = findViewById(R.id.bt_dualSlopcalc);
        etSlopABHeightOff = findViewById(R.id.et_dualslopabHeightOff);
        etSlopBCHeightOff = findViewById(R.id.et_dualslopbcHeightOff);
        ll_heightOffAB = findViewById(R.id.ll_dualSlopheightOffAB);
        ll_heightOffBC= findViewById(R.id.ll_dualSlopheightOffAC);
        ll_slopAB = findViewById(R.id.ll_dualslopAB);
        ll_slopBC = findViewById(R.id.ll_dualslopBC);
        tvDisInfo = findViewById(R.id.tv_dualSlopdisInfo);
        etSlopAB.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSlopBC.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSlopABHeightOff.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSlopBCHeightOff.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSlopAB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetABSlop = b;
            }
        });
        etSlopBC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetACSlop = b;
            }
        });
        etSlopABHeightOff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetABHeightOff = b;
            }
        });
        etSlopBCHeightOff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetACHeightOff = b;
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
                // Only runs while the slope field itself has focus. For example, with gABDis 20 m,
                // typing 1.5 writes 20 / 100 × 1.5 = 0.30 into the height-offset field. Text that
                // does not parse (empty, "-", ".") is ignored and leaves the partner unchanged.
                if(gSetABSlop) {
                    try {
                        float slop = Float.parseFloat(etSlopAB.getText().toString().trim());
                        float off = (float) GnssLevelPara.gABDis / 100 * slop;
                        etSlopABHeightOff.setText(String.format(Locale.ENGLISH,"%.2f", off));
                    } catch (Exception e) {

                    }
                }
            }
        });

        etSlopBC.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same conversion for the BC leg, using gBCDis. A slope of 2 over 15 m gives an
                // offset of 0.30.
                if(gSetACSlop) {
                    try {
                        float slop = Float.parseFloat(etSlopBC.getText().toString().trim());
                        float off = (float) GnssLevelPara.gBCDis / 100 * slop;
                        etSlopBCHeightOff.setText(String.format(Locale.ENGLISH,"%.2f", off));
                    } catch (Exception e) {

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
                // Inverse conversion, only while the offset field has focus: slope = 100 × offset
                // / gABDis. An offset of 0.30 over 20 m gives 1.50.
                if(gSetABHeightOff) {
                    try {
                        float off = Float.parseFloat(etSlopABHeightOff.getText().toString().trim());
                        float slop = 100 * off / (float) GnssLevelPara.gABDis;
                        etSlopAB.setText(String.format(Locale.ENGLISH,"%.2f", slop));
                    } catch (Exception e) {

                    }
                }
            }
        });

        etSlopBCHeightOff.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(gSetACHeightOff) {
                    try {
                        float off = Float.parseFloat(etSlopBCHeightOff.getText().toString().trim());
                        float slop = 100 * off / (float) GnssLevelPara.gBCDis;
                        etSlopBC.setText(String.format(Locale.ENGLISH,"%.2f", slop));
                    } catch (Exception e) {

                    }
                }
            }
        });

        // Ticks once per second after a one-second delay, on the Timer's own thread, not the UI
        // thread. Cancelled in onDestroy.
        timer = new Timer();
        timer.schedule(task, 1000, 1000);

        // Restores a completed session: all rows are shown and all three marks are set, so the
        // timer resumes charting. The height offsets are recomputed from the stored slopes and
        // distances rather than read back.
        if (GnssLevelPara.gEndCollect) {
            ll_heightOffAB.setVisibility(View.VISIBLE);
            ll_slopAB.setVisibility(View.VISIBLE);
            ll_heightOffBC.setVisibility(View.VISIBLE);
            ll_slopBC.setVisibility(View.VISIBLE);
            etSlopAB.setText(String.format(Locale.ENGLISH,"%.2f", GnssLevelPara.gSlopAB));
            etSlopABHeightOff.setText(String.format(Locale.ENGLISH,"%.2f", GnssLevelPara.gABDis / 100 * GnssLevelPara.gSlopAB));
            etSlopBC.setText((String.format(Locale.ENGLISH,"%.2f", GnssLevelPara.gSlopBC)));
            etSlopBCHeightOff.setText(String.format(Locale.ENGLISH,"%.2f", GnssLevelPara.gBCDis / 100 * GnssLevelPara.gSlopBC));
            gMarkA = gMarkB = gMarkC = true;
            tvAOK.setVisibility(View.VISIBLE);
            tvBOK.setVisibility(View.VISIBLE);
            tvCOK.setVisibility(View.VISIBLE);
            btBPoint.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_ensure));
            btCPoint.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_ensure));
            btCalc.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_ensure));
            tvDisInfo.setText(String.format(Locale.ENGLISH,"AB: %.2fm，AC: %.2fm", GnssLevelPara.gABDis, GnssLevelPara.gBCDis));
        }

        // Registers after the views and timer exist, because the subscriber only swaps gCurLoc.
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread. The handler just replaces gCurLoc, so every button and timer
     * tick uses whichever fix arrived most recently.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        gCurLoc = loc;
        LogUtil.i("eventbus", loc.getUtcTime() + " lon:" + loc.getLon());
    }

    /**
     * Runs on the Timer thread. The label updates are posted to the UI thread, but charting and
     * the distance update run here.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvGnssStatus.setText(WorkActivity.gGnssStatusStr);
                    tvDisToA.setText(String.format(Locale.ENGLISH,"%.2f m", gDisToA));
                }
            });

            // Nothing is charted and the distance stays 0 until A has been marked. After that,
            // each tick appends the current height and recomputes the planar distance to A from
            // the X/Y grid coordinates.
            if (gMarkA) {
                gDataCount++;
                String dataStr = String.format(Locale.ENGLISH,"%d", gDataCount);
                gChart.addEntry(dataStr, (float) gCurLoc.getHeight());
                double x, y, dx, dy;
                x = gCurLoc.getX();
                y = gCurLoc.getY();
                dx = x - GnssLevelPara.gSlopAX;
                dy = y - GnssLevelPara.gSlopAY;
                gDisToA = (float) Math.sqrt(dx * dx + dy * dy);
            }
        }
    };

    /**
     * Marks C. It needs A and B marked and a fixed GNSS solution, and it records C only if C is at
     * least 5 m horizontally from B. A rejected tap changes no state.
     */
    public void btDualSlopCClicked(View view) {
        if (!gMarkA || !gMarkB) {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_b_fist), this);
            return;
        }

        if (!WorkActivity.gGNSSFixed) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), this);
            return;
        }

        double dis;
        double x, y, dx, dy;
        x = gCurLoc.getX();
        y = gCurLoc.getY();
        dx = x - GnssLevelPara.gSlopBX;
        dy = y - GnssLevelPara.gSlopBY;
        dis = Math.sqrt(dx * dx + dy * dy);
        // Distance is measured from B, not A. C at (3, 4) from B is exactly 5 and is accepted;
        // anything closer shows the tip and returns.
        if (dis < 5) {
            WorkActivity.showTipDialog(getResources().getString(R.string.ab_too_short), this);
        } else {
            GnssLevelPara.gSlopCX = gCurLoc.getX();
            GnssLevelPara.gSlopCY = gCurLoc.getY();
            GnssLevelPara.gSlopCHeight = gCurLoc.getHeight();
            gMarkC = true;
            GnssLevelPara.gBCDis = dis;

            tvCOK.setVisibility(View.VISIBLE);
            ll_heightOffBC.setVisibility(View.VISIBLE);
            ll_slopBC.setVisibility(View.VISIBLE);
            tvDisInfo.setText(String.format(Locale.ENGLISH,"AB: %.2fm，BC: %.2fm", GnssLevelPara.gABDis, GnssLevelPara.gBCDis));
            float slopOffset, slop;
            // This is positive when C is lower than B, as the BC plane is built from B. For
            // example, B at 10.00, C at 9.70 and BC 20 m give an offset of 0.30 and a slope of
            // 1.50.
            slopOffset = (float) (GnssLevelPara.gSlopBHeight - GnssLevelPara.gSlopCHeight);
            slop = (float) (100 / GnssLevelPara.gBCDis * slopOffset);
            etSlopBCHeightOff.setText(String.format(Locale.ENGLISH,"%.2f", slopOffset));
            etSlopBC.setText(String.format(Locale.ENGLISH,"%.2f", slop));

            //A、B、C三点均已标记后，启用计算按钮
            if(gMarkA&&gMarkB&&gMarkC){
                // Reached only after all three marks are set. It greys the A and B buttons and
                // lights the calculate button. The backgrounds are cosmetic: the handlers
                // themselves still run when tapped.
                btCalc.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_ensure));
                btAPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_grey));
                btBPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_grey));
            }
        }
    }

    /**
     * Marks B. It needs A marked and a fixed GNSS solution, and B must be at least 5 m
     * horizontally from A. It fills in the AB offset and slope from the two measured heights.
     */
    public void btDualSlopbClicked(View view) {
        if (!gMarkA) {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_a_fist), this);
            return;
        }

        if (!WorkActivity.gGNSSFixed) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), this);
            return;
        }

        double dis;
        double x, y, dx, dy;
        x = gCurLoc.getX();
        y = gCurLoc.getY();
        dx = x - GnssLevelPara.gSlopAX;
        dy = y - GnssLevelPara.gSlopAY;
        dis = Math.sqrt(dx * dx + dy * dy);
        if (dis < 5) {
            WorkActivity.showTipDialog(getResources().getString(R.string.ab_too_short), this);
        } else {
            GnssLevelPara.gSlopBX = gCurLoc.getX();
            GnssLevelPara.gSlopBY = gCurLoc.getY();
            GnssLevelPara.gSlopBHeight = gCurLoc.getHeight();
            gMarkB = true;
            GnssLevelPara.gABDis = dis;

            tvBOK.setVisibility(View.VISIBLE);
            ll_heightOffAB.setVisibility(View.VISIBLE);
            ll_slopAB.setVisibility(View.VISIBLE);
            // gBCDis is still whatever it was before, 0 on a fresh start, until C is marked.
            tvDisInfo.setText(String.format(Locale.ENGLISH,"AB: %.2fm，BC: %.2fm", GnssLevelPara.gABDis, GnssLevelPara.gBCDis));

            float slopOffset, slop;
            // Positive when B is lower than A. For example, A at 10.00, B at 9.80 and AB 10 m give
            // an offset of 0.20 and a slope of 2.00.
            slopOffset = (float) (GnssLevelPara.gSlopAHeight - GnssLevelPara.gSlopBHeight);
            slop = (float) (100 / GnssLevelPara.gABDis * slopOffset);
            etSlopABHeightOff.setText(String.format(Locale.ENGLISH,"%.2f", slopOffset));
            etSlopAB.setText(String.format(Locale.ENGLISH,"%.2f", slop));
            //B点标记后，启用C点按钮
            btCPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_ensure));
            btBPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_grey));
            btAPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_grey));
        }
    }

    //测量A点
    public void btDualSlopAClicked(View view) {
        // Marks A from the current fix with no distance check. Tapping again moves A but keeps any
        // B or C already marked, along with their stored distances.
        if (!WorkActivity.gGNSSFixed) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), this);
            return;
        }

        GnssLevelPara.gSlopAX = gCurLoc.getX();
        GnssLevelPara.gSlopAY = gCurLoc.getY();
        GnssLevelPara.gSlopAHeight = gCurLoc.getHeight();
        gMarkA = true;

        tvAOK.setVisibility(View.VISIBLE);
        //A点标记后，启用B点按钮
        btBPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_ensure));
        btAPoint.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_grey));
    }

    //计算当前坡度
    public void btdualSlopCalcClicked(View view) {
        // The parsed AB height offset, not the percentage, is what calcFlatPara receives
        // (heightOffBC for the BC plane). A zero offset is rejected and clears both collect flags.
        float heightOffAB;
        // Each parse or check below returns before WorkActivity's planes or GnssLevelPara's end
        // flags are touched. gSlopAB and gSlopBC are stored as soon as they parse, even if a later
        // check fails.
        try {
            heightOffAB = Float.parseFloat(etSlopABHeightOff.getText().toString().trim());
        } catch (Exception e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect), this);
            return;
        }
        try {
            GnssLevelPara.gSlopAB = Float.parseFloat(etSlopAB.getText().toString().trim());
        } catch (NumberFormatException e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect), this);
            return;
        }
        if (!gMarkA || !gMarkB || heightOffAB == 0) {
            GnssLevelPara.gEndCollect = false;
            GnssLevelPara.gStartCollect = false;
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_two_points), this);
            return;
        }

        try {
            // For the AB plane, B is the reference point and A is the far point, at B's height plus
            // the offset (calcFlatPara puts point 2 at h1 - heightOff).
            calcFlatPara(-heightOffAB, GnssLevelPara.gSlopBX, GnssLevelPara.gSlopBY,GnssLevelPara.gSlopBHeight,
                    GnssLevelPara.gSlopAX, GnssLevelPara.gSlopAY, GnssLevelPara.gABDis, WorkActivity.gMyABFlat);
        } catch (Exception e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_two_points), this);
            return;
        }

        // The BC leg is validated only after the AB plane has already been written into gMyABFlat.
        // A failure here leaves that plane updated while the BC plane and flags are not.
        float heightOffBC;
        try {
            heightOffBC = Float.parseFloat(etSlopBCHeightOff.getText().toString().trim());
        } catch (Exception e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect), this);
            return;
        }
        try {
            GnssLevelPara.gSlopBC = Float.parseFloat(etSlopBC.getText().toString().trim());
        } catch (NumberFormatException e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect), this);
            return;
        }
        if (!gMarkB || !gMarkC || heightOffBC == 0) {
            GnssLevelPara.gEndCollect = false;
            GnssLevelPara.gStartCollect = false;
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_two_points), this);
            return;
        }

        try {
            // The offset is passed unchanged because it was measured as B minus C. Point 2 lands
            // at B's height minus that offset, which is C's measured height when the field was not
            // edited.
            calcFlatPara(heightOffBC, GnssLevelPara.gSlopBX, GnssLevelPara.gSlopBY,GnssLevelPara.gSlopBHeight,
                    GnssLevelPara.gSlopCX, GnssLevelPara.gSlopCY, GnssLevelPara.gBCDis, WorkActivity.gMyBCFlat);
        } catch (Exception e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_two_points), this);
            return;
        }
        //BC平面的前两个参考点取AB平面的B、A点
        WorkActivity.gMyBCFlat.setgPA(WorkActivity.gMyABFlat.getgPB());
        WorkActivity.gMyBCFlat.setgPB(WorkActivity.gMyABFlat.getgPA());

        // Reached only when both planes were computed. The caller gets RESULT_PLANE_SET and the
        // activity closes.
        GnssLevelPara.gEndCollect = true;
        GnssLevelPara.gStartCollect = false;
        GnssLevelPara.gFlatMode = 3;
        this.setResult(WorkActivity.RESULT_PLANE_SET, null);
        // Logs the four corner points of each plane in easting/northing order, to three decimals.
        LogUtil.i("dualSlop", String.format(Locale.ENGLISH,"ABFlat,pa.x:%.3f,pa.y:%.3f\r\npb.x:%.3f,pb.y:%.3f\n" +
                        "pc.x:%.3f,pc.y:%.3f\npd.x:%.3f,pd.y:%.3f\n",
                WorkActivity.gMyABFlat.getgPA().easting, WorkActivity.gMyABFlat.getgPA().northing,
                WorkActivity.gMyABFlat.getgPB().easting, WorkActivity.gMyABFlat.getgPB().northing,
                WorkActivity.gMyABFlat.getgPC().easting, WorkActivity.gMyABFlat.getgPC().northing,
                WorkActivity.gMyABFlat.getgPD().easting, WorkActivity.gMyABFlat.getgPD().northing));

        LogUtil.i("dualSlop", String.format(Locale.ENGLISH,"BCFlat,pa.x:%.3f,pa.y:%.3f\r\npb.x:%.3f,pb.y:%.3f\n" +
                        "pc.x:%.3f,pc.y:%.3f\npd.x:%.3f,pd.y:%.3f\n",
                WorkActivity.gMyBCFlat.getgPA().easting, WorkActivity.gMyBCFlat.getgPA().northing,
                WorkActivity.gMyBCFlat.getgPB().easting, WorkActivity.gMyBCFlat.getgPB().northing,
                WorkActivity.gMyBCFlat.getgPC().easting, WorkActivity.gMyBCFlat.getgPC().northing,
                WorkActivity.gMyBCFlat.getgPD().easting, WorkActivity.gMyBCFlat.getgPD().northing));
        finish();
    }

    //计算单坡面的相关系数
    public static void calcFlatPara(double heightOff, double x1, double y1,double h1, double x2, double y2, double dis, MyFlatUtils flat) {
        // Builds a plane z = A·x + B·y + C through point 1 at height h1. The plane is level along
        // the line through point 1 perpendicular to 1→2, and falls by heightOff over the distance
        // dis toward point 2. It also stores a rectangle 200 units wide: two corners 100 units on
        // either side of point 1, and two corners 100 units past point 2. No point-2 height is
        // passed in; it is taken as h1 - heightOff.
        double offX, offY, x1_pair, y1_pair, dx1, dx2, t1, t2;
        // (offX, offY) is the 1→2 direction turned by a right angle and scaled to length 100.
        // Example: 1 = (0, 0), 2 = (0, 10), dis 10 give offX -100 and offY 0, so the helper point
        // is (-100, 0).
        offX = (y1 - y2) * 100 / dis;
        x1_pair = x1 + offX;//平移后的参考点
        offY = (x2 - x1) * 100 / dis;
        y1_pair = y1 + offY;
        dx1 = x1 - x1_pair;
        dx2 = x1_pair - x2;
        // The helper point shares h1 with point 1, so t1 is always 0. It stays as the
        // height-difference term of the two-equation solve.
        t1 = (h1 - h1) * dx2;
        t2 = (y1 - y1_pair) * dx2;
        double flatParaA, flatParaB;
        //平面 z = A*x + B*y + C 的系数，平面经过(x1, y1, h1)
        flatParaB = (t1 - (h1 - (h1 - heightOff)) * dx1) / (t2 - (y1_pair - y2) * dx1);
        // Example continued with h1 10 and heightOff 0.2: dx1 is 100, dx2 is -100 and t2 is 0.
        // That gives B = -20 / 1000 = -0.02, A = 0 and C = 10, so z = 10 - 0.02y, which is 9.8 at
        // point 2.
        flatParaA = (t1 - t2 * flatParaB) / (dx1 * dx2);
        flat.setgFlatParaB(flatParaB);
        flat.setgFlatParaA(flatParaA);
        flat.setgFlatParaC(h1 - flatParaA * x1 - flatParaB * y1);
        double x2_base, y2_base;
        // Point 2 pushed 100 units further along 1→2. In the example this is (0, 110).
        x2_base = x2 + offY;
        y2_base = y2 + (y2 - y1) * 100 / dis;
        // Corners are stored in walking order around the rectangle: PA is near on the +offset
        // side, PB near on the -offset side, PC far on the -offset side and PD far on the +offset
        // side. In the example these are (-100, 0), (100, 0), (100, 110) and (-100, 110).
        flat.setgPA(new vec2(x1_pair, y1_pair));
        flat.setgPB(new vec2(x1 - offX, y1 - offY));
        flat.setgPC(new vec2(x2_base - offX, y2_base - offY));
        flat.setgPD(new vec2(x2_base + offX, y2_base + offY));
    }

    /**
     * Cancels the timer so no more ticks touch the views or chart, and stops location events from
     * reaching this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Lets the user mark three ground points A, B and C from the live GNSS position and turns them
 * into a plane, height = gFlatA * x + gFlatB * y + gFlatC, kept in GnssLevelPara's static fields.
 * Positions arrive through EventBus into gCurLoc. The B and C buttons measure the horizontal
 * distance from A and fill paired slope and height-offset fields, and the user may edit either one
 * of each pair. The calculate button reads those fields back, rebuilds the heights of B and C
 * relative to A, solves the plane and returns RESULT_PLANE_SET. A must be marked before B or C,
 * and a once-per-second timer mirrors WorkActivity's GNSS status text.
 */
package com.example.gnsslevel.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.gnsslevel.DataReceiver;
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

public class SetBaseHeight extends BaseActivity {
    /**
     * Each flag is set once its point has been captured, or all three at once when reopening after
     * a finished collection; the calculate step requires all three.
     */
    private boolean MarkA, MarkB, MarkC;
    private Button btBPoint, btCPoint, btCalc;
    private DataReceiver receiver;
    private Handler handler;

    private EditText etSlopAB, etSlopAC, etSlopABHeightOff, etSlopACHeightOff;
    private LinearLayout ll_heightOffAB, ll_heightOffAC, ll_slopAB, ll_slopAC;
    private TextView tvAOK, tvBOK, tvCOK, tvDisInfo, tvGnssStatus;
    /**
     * True while the matching field holds input focus. Each text watcher only recomputes its
     * partner field when its own flag is set, so text that code writes into the partner does not
     * trigger a write back and an endless loop.
     */
    private boolean gSetABSlop, gSetACSlop, gSetABHeightOff, gSetACHeightOff;
    /**
     * Latest position delivered by onGetStickyEvent. The marking buttons read it directly, so
     * until the first event arrives they see a freshly constructed LocationInfo.
     */
    private LocationInfo gCurLoc = new LocationInfo();
    /**
     * Drives the status refresh and is cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_base_height);
        etSlopAB = findViewById(R.id.et_slopab);
        etSlopAC = findViewById(R.id.et_slopac);
        tvAOK = findViewById(R.id.tx_aok);
        tvBOK = findViewById(R.id.tx_bok);
        tvCOK = findViewById(R.id.tx_cok);
        btBPoint = findViewById(R.id.bt_bpoint);
        btCPoint = findViewById(R.id.bt_cpoint);
        btCalc = findViewById(R.id.bt_calc);
        etSlopABHeightOff = findViewById(R.id.et_slopabHeightOff);
        etSlopACHeightOff = findViewById(R.id.et_slopacHeightOff);
        ll_heightOffAB = findViewById(R.id.ll_heightOffAB);
        ll_heightOffAC = findViewById(R.id.ll_heightOffAC);
        ll_slopAB = findViewById(R.id.ll_slopAB);
        ll_slopAC = findViewById(R.id.ll_slopAC);
        tvDisInfo = findViewById(R.id.tv_disInfo);
        tvGnssStatus = findViewById(R.id.tv_doubleGnssStatus);

        // Signed decimal keyboards, because slopes and height offsets are negative when a point
        // lies above A.
        etSlopAB.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        etSlopAC.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        etSlopABHeightOff.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        etSlopACHeightOff.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        etSlopAB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetABSlop = b;
            }
        });

        etSlopAC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

        etSlopACHeightOff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                gSetACHeightOff = b;
            }
        });

        // Slope is a percentage of the A-to-B distance: with gABDis 20 and slope 1.5, the offset
        // is 20 / 100 * 1.5 = 0.30. An empty or partial entry such as "-" fails to parse, and the
        // offset field is left unchanged.
        etSlopAB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float slope, heightOff;
                if (gSetABSlop) {
                    try {
                        slope = Float.parseFloat(etSlopAB.getText().toString().trim());
                        heightOff = (float) GnssLevelPara.gABDis / 100 * slope;
                        etSlopABHeightOff.setText(String.format(Locale.ENGLISH, "%.2f", heightOff));
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Same conversion for the A-to-C pair; gBCDis holds the A-to-C distance set by btCClicked.
        etSlopAC.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float slop, heightOff;
                if (gSetACSlop) {
                    try {
                        slop = Float.parseFloat(etSlopAC.getText().toString().trim());
                        heightOff = (float) GnssLevelPara.gBCDis / 100 * slop;
                        etSlopACHeightOff.setText(String.format(Locale.ENGLISH, "%.2f", heightOff));
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Inverse of the slope watcher: an offset of 0.30 over a gABDis of 20 gives 0.30 * 100 /
        // 20 = 1.50 percent.
        etSlopABHeightOff.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float slope, heightOff;
                if (gSetABHeightOff) {
                    try {
                        heightOff = Float.parseFloat(etSlopABHeightOff.getText().toString().trim());
                        slope = heightOff * 100 / (float) GnssLevelPara.gABDis;
                        etSlopAB.setText(String.format(Locale.ENGLISH, "%.2f", slope));
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Inverse conversion for the A-to-C pair, again dividing by gBCDis.
        etSlopACHeightOff.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float slop, heightOff;
                if (gSetACHeightOff) {
                    try {
                        heightOff = Float.parseFloat(etSlopACHeightOff.getText().toString().trim());
                        slop = heightOff * 100 / (float) GnssLevelPara.gBCDis;
                        etSlopAC.setText(String.format(Locale.ENGLISH, "%.2f", slop));
                    } catch (Exception e) {
                    }
                }
            }
        });

        // A TimerTask runs on the Timer's background thread, so the TextView update is posted to
        // the UI thread.
        task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvGnssStatus.setText(WorkActivity.gGnssStatusStr);
                    }
                });
            }
        };
        timer = new Timer();
        // First refresh after one second, then one every second until the timer is cancelled.
        timer.schedule(task, 1000, 1000);

        // When a plane was already computed, restore the earlier state: all marks count as set and
        // the fields are refilled from the stored slopes and distances, so Calculate can be
        // pressed again without re-marking. The offsets shown here are derived from the slopes,
        // not from stored heights.
        if (GnssLevelPara.gEndCollect) {
            ll_heightOffAB.setVisibility(View.VISIBLE);
            ll_slopAB.setVisibility(View.VISIBLE);
            ll_heightOffAC.setVisibility(View.VISIBLE);
            ll_slopAC.setVisibility(View.VISIBLE);
            etSlopAB.setText(String.format(Locale.ENGLISH, "%.2f", GnssLevelPara.gSlopAB));
            etSlopABHeightOff.setText(String.format(Locale.ENGLISH, "%.2f", GnssLevelPara.gABDis / 100 * GnssLevelPara.gSlopAB));
            etSlopAC.setText(String.format(Locale.ENGLISH, "%.2f", GnssLevelPara.gSlopBC));
            etSlopACHeightOff.setText(String.format(Locale.ENGLISH, "%.2f", GnssLevelPara.gBCDis / 100 * GnssLevelPara.gSlopBC));
            MarkA = true;
            MarkB = true;
            MarkC = true;
            tvAOK.setVisibility(View.VISIBLE);
            tvBOK.setVisibility(View.VISIBLE);
            tvCOK.setVisibility(View.VISIBLE);
            btBPoint.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
            btCPoint.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
            btCalc.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
            tvDisInfo.setText(String.format(Locale.ENGLISH, "AB: %.2fm，AC: %.2fm", GnssLevelPara.gABDis, GnssLevelPara.gBCDis));
        }
        // Registered last, so no location event reaches the handler before the views are bound.
        EventBus.getDefault().register(this);
    }

    /**
     * Replaces gCurLoc with each LocationInfo posted to the default bus. Delivery is on the main
     * thread, the same thread as the click handlers that read it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        gCurLoc = loc;
        LogUtil.i("eventbus", gCurLoc.getUtcTime() + " lon:" + gCurLoc.getLon());
    }

    /**
     * Created in onCreate and scheduled on timer.
     */
    TimerTask task;

    /**
     * Captures A from the current fix, which requires WorkActivity.gGNSSFixed. The stored X, Y and
     * height become the origin for the B and C distance checks and for every height offset.
     */
    public void btAClicked(View view) {
        if (!WorkActivity.gGNSSFixed) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), this);
            return;
        }
        GnssLevelPara.gSlopAX = gCurLoc.getX();
        GnssLevelPara.gSlopAY = gCurLoc.getY();
        GnssLevelPara.gSlopAHeight = gCurLoc.getHeight();
        MarkA = true;
        tvAOK.setVisibility(View.VISIBLE);

        btBPoint.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
        btCPoint.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
    }

    /**
     * Captures B once A exists and the fix is valid. Points closer than 5 to A horizontally are
     * rejected; only X and Y count, and height is ignored.
     */
    public void btBClicked(View view) {
        if (!MarkA) {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_a_fist), this);
            return;
        }
        if (!WorkActivity.gGNSSFixed) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), this);
            return;
        }

        double disX = gCurLoc.getX() - GnssLevelPara.gSlopAX;
        double disY = gCurLoc.getY() - GnssLevelPara.gSlopAY;
        // For A at (0, 0) and B at (3, 4), the distance is exactly 5, which is not below the
        // limit, so B is accepted.
        double dis = Math.sqrt(disX * disX + disY * disY);
        if (dis < 5) {
            WorkActivity.showTipDialog(getResources().getString(R.string.ab_too_short), this);
            return;
        }

        GnssLevelPara.gSlopBX = gCurLoc.getX();
        GnssLevelPara.gSlopBY = gCurLoc.getY();
        GnssLevelPara.gSlopBHeight = gCurLoc.getHeight();
        MarkB = true;
        GnssLevelPara.gABDis = dis;

        tvBOK.setVisibility(View.VISIBLE);
        ll_heightOffAB.setVisibility(View.VISIBLE);
        ll_slopAB.setVisibility(View.VISIBLE);
        tvDisInfo.setText(String.format(Locale.ENGLISH, "AB: %.2fm，AC: %.2fm", GnssLevelPara.gABDis, GnssLevelPara.gBCDis));

        // The offset is A's height minus B's height, so a B lower than A gives a positive offset
        // and slope: a 0.4 drop over 20 gives 100 / 20 * 0.4 = 2.00 percent.
        float disOff = (float) (GnssLevelPara.gSlopAHeight - GnssLevelPara.gSlopBHeight);
        float slop = (float) (100 / GnssLevelPara.gABDis * disOff);
        // Writing these fields goes through the text watchers, which only react if that field
        // holds focus.
        etSlopABHeightOff.setText(String.format(Locale.ENGLISH, "%.2f", disOff));
        etSlopAB.setText(String.format(Locale.ENGLISH, "%.2f", slop));

        // The calculate button only takes the ensure look once all three points exist, whichever
        // order B and C were marked in.
        if (MarkA && MarkB && MarkC) {
            btCalc.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
        }
    }

    /**
     * Mirrors btBClicked for C. The minimum-distance check is again against A and shows the same
     * too-short message, and the distance goes into gBCDis.
     */
    public void btCClicked(View view) {
        if (!MarkA) {
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_a_fist), this);
            return;
        }
        if (!WorkActivity.gGNSSFixed) {
            WorkActivity.showTipDialog(getResources().getString(R.string.gnss_not_fix), this);
            return;
        }

        double disX = gCurLoc.getX() - GnssLevelPara.gSlopAX;
        double disY = gCurLoc.getY() - GnssLevelPara.gSlopAY;
        double dis = Math.sqrt(disX * disX + disY * disY);
        if (dis < 5) {
            WorkActivity.showTipDialog(getResources().getString(R.string.ab_too_short), this);
            return;
        }

        GnssLevelPara.gSlopCX = gCurLoc.getX();
        GnssLevelPara.gSlopCY = gCurLoc.getY();
        GnssLevelPara.gSlopCHeight = gCurLoc.getHeight();
        MarkC = true;
        GnssLevelPara.gBCDis = dis;

        tvCOK.setVisibility(View.VISIBLE);
        ll_heightOffAC.setVisibility(View.VISIBLE);
        ll_slopAC.setVisibility(View.VISIBLE);
        tvDisInfo.setText(String.format(Locale.ENGLISH, "AB: %.2fm，AC: %.2fm", GnssLevelPara.gABDis, GnssLevelPara.gBCDis));

        // Offset of C below A, which feeds the AC slope field the same way as for B.
        float disOff = (float) (GnssLevelPara.gSlopAHeight - GnssLevelPara.gSlopCHeight);
        float slop = (float) (100 / GnssLevelPara.gBCDis * disOff);
        etSlopACHeightOff.setText(String.format(Locale.ENGLISH, "%.2f", disOff));
        etSlopAC.setText(String.format(Locale.ENGLISH, "%.2f", slop));

        if (MarkA && MarkB && MarkC) {
            btCalc.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
        }
    }

    /**
     * Builds the plane from A's stored position and the offsets in the fields, so edited values
     * override the measured heights of B and C.
     */
    public void btCalcClicked(View view) {
        double heightOffAB, heightOffAC;

        try {
            // Float.parseFloat throws on empty or non-numeric text, which aborts with a dialog.
            // The slopes are stored into GnssLevelPara before the mark check below runs.
            heightOffAB = Float.parseFloat(etSlopABHeightOff.getText().toString().trim());
            heightOffAC = Float.parseFloat(etSlopACHeightOff.getText().toString().trim());
            GnssLevelPara.gSlopAB = Float.parseFloat(etSlopAB.getText().toString().trim());
            GnssLevelPara.gSlopBC = Float.parseFloat(etSlopAC.getText().toString().trim());
        } catch (Exception e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.height_off_incorrect), this);
            return;
        }

        // A zero offset or a missing point clears both collection flags, so reopening the screen
        // does not restore stale values.
        if (!MarkA || !MarkB || !MarkC || heightOffAB == 0 || heightOffAC == 0) {
            GnssLevelPara.gEndCollect = false;
            GnssLevelPara.gStartCollect = false;
            WorkActivity.showTipDialog(getResources().getString(R.string.mark_three_points), this);
            return;
        }

        //计算出三元一次方程系数
        double heightC = GnssLevelPara.gSlopAHeight - heightOffAC;
        // The plane passes through A, B and C, where C's height is A's height minus heightOffAC
        // and B's height is A's height minus heightOffAB. The A-C equation is scaled by dxCB and
        // the C-B equation by dxAC, so subtracting them cancels the x coefficient.
        double dxAC = GnssLevelPara.gSlopAX - GnssLevelPara.gSlopCX;
        double dxCB = GnssLevelPara.gSlopCX - GnssLevelPara.gSlopBX;
        double dhAC = (GnssLevelPara.gSlopAHeight - heightC) * dxCB;
        double dyAC = (GnssLevelPara.gSlopAY - GnssLevelPara.gSlopCY) * dxCB;

        // Worked case: A (0, 0, h 10), B (0, 10, h 8), C (10, 0, h 9) give dxAC -10, dxCB 10, dhAC
        // 10 and dyAC 0, so gFlatB = (10 - 1 * -10) / (0 - (-10) * -10) = -0.2.
        GnssLevelPara.gFlatB = (dhAC - (heightC - (GnssLevelPara.gSlopAHeight - heightOffAB)) * dxAC) / (dyAC - (GnssLevelPara.gSlopCY - GnssLevelPara.gSlopBY) * dxAC);
        // This back-substitutes gFlatB into the scaled A-C equation; in the example gFlatA = (10 -
        // 0) / (-10 * 10) = -0.1, and C checks out at 10 - 0.1 * 10 = 9.
        GnssLevelPara.gFlatA = (dhAC - dyAC * GnssLevelPara.gFlatB) / (dxAC * dxCB);
        // The constant makes the plane pass exactly through A; the example gives 10.
        GnssLevelPara.gFlatC = GnssLevelPara.gSlopAHeight - GnssLevelPara.gSlopAX * GnssLevelPara.gFlatA - GnssLevelPara.gSlopAY * GnssLevelPara.gFlatB;

        // Marks the plane as set, which makes onCreate restore this screen's values the next time
        // it opens.
        GnssLevelPara.gEndCollect = true;

        GnssLevelPara.gStartCollect = false;

        GnssLevelPara.gFlatMode = 2;

        // The caller is told through RESULT_PLANE_SET with no data Intent; the coefficients travel
        // in GnssLevelPara's static fields instead.
        setResult(WorkActivity.RESULT_PLANE_SET, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the status timer so its task no longer posts updates to this activity's views.
        // Unregistering matches the register call in onCreate.
        timer.cancel();

        EventBus.getDefault().unregister(this);
    }
}

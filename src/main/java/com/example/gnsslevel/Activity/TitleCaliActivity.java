/*
 * Calibrates a tilt sensor and shows its live reading: a timer refreshes the displayed tilt, the
 * raw WorkActivity.gOrigenTitleValue minus SysPara.gTitleZero. The zero, left and right buttons
 * each copy the current raw value into SysPara, and the tilt-control switch flips
 * SysPara.gHasTitleControl at once. Saving writes all of these to the "paraData" preferences, but
 * only if the sensor reports OK and a left or right value has been captured. The back key is
 * swallowed, so the save button is the way out.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.gnsslevel.R;
import com.example.gnsslevel.SysPara;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TitleCaliActivity extends BaseActivity {
    private TextView tvTitleVale, tvTitleVersion;
    private Context context;
    private ImageView ivEnableTiltControl;

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (WorkActivity.gTitleIsOk) {
                        // Locale.ENGLISH keeps a dot as the decimal separator; e.g. raw 3.47 with
                        // zero 1.2 gives 2.27, shown as "2.3".
                        String tiltValue = String.format(Locale.ENGLISH, "%.1f", WorkActivity.gOrigenTitleValue - SysPara.gTitleZero);
                        tvTitleVale.setText(String.format("%s：%s°", getResources().getString(R.string.current_tilt), tiltValue));
                    } else
                        tvTitleVale.setText(getResources().getString(R.string.tilt_error));
                }
            });
        }
    };

    /**
     * First update after 1 s, then every 100 ms.
     */
    private void initTimer() {
        Timer timer = new Timer();
        timer.schedule(task, 1000, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_cali);

        tvTitleVale = (TextView) findViewById(R.id.tv_titleValue);
        ivEnableTiltControl = (ImageView) findViewById(R.id.iv_enableTiltControl);
        tvTitleVersion = (TextView) findViewById(R.id.tv_titleVersion);
        context = this;
        ivEnableTiltControl.setImageDrawable(ContextCompat.getDrawable(context, SysPara.gHasTitleControl ? R.drawable.bt_enable : R.drawable.bt_disable));
        tvTitleVersion.setText(WorkActivity.gTitleVersion);
        initTimer();
    }

    public void btTitleCaliSaveAndBackClick(View v) {
        // Without a working sensor the screen closes without writing anything, though values
        // already captured stay in SysPara.
        if (!WorkActivity.gTitleIsOk) {
            finish();
            return;
        }

        // Both left and right within 1e-6 of zero count as not calibrated; e.g. left 0 and right
        // 5.0 passes this check.
        if (Math.abs(SysPara.gTitleRight) < 1e-6f && Math.abs(SysPara.gTitleLeft) < 1e-6f) {
            WorkActivity.showTipDialog(getResources().getString(R.string.left_right_tilt_error), this);
            return;
        }

        SharedPreferences mSp = getSharedPreferences("paraData", MODE_PRIVATE);
        SharedPreferences.Editor edit = mSp.edit();
        edit.putFloat("titleZero", SysPara.gTitleZero);
        edit.putFloat("titleLeft", SysPara.gTitleLeft);
        edit.putFloat("titleRight", SysPara.gTitleRight);
        edit.putBoolean("hasTitle", SysPara.gHasTitle);
        edit.putBoolean("hasTitleControl", SysPara.gHasTitleControl);
        edit.commit();

        TitleCaliActivity.this.finish();
    }

    public void btTitleCaliEnsureClicked(View v) {
        if (!WorkActivity.gTitleIsOk) {
            WorkActivity.showTipDialog(getResources().getString(R.string.do_not_find_tilt), this);
            return;
        }

        // Taking the current raw value as zero makes the live display read 0.0 in this position.
        SysPara.gTitleZero = WorkActivity.gOrigenTitleValue;
        WorkActivity.showTipDialog(getResources().getString(R.string.set_success), this);
    }

    public void btTitleRightClicked(View v) {
        if (!WorkActivity.gTitleIsOk) {
            WorkActivity.showTipDialog(getResources().getString(R.string.do_not_find_tilt), this);
            return;
        }

        SysPara.gTitleRight = WorkActivity.gOrigenTitleValue;
        WorkActivity.showTipDialog(getResources().getString(R.string.set_success), this);
    }

    public void btTitleLeftClicked(View v) {
        if (!WorkActivity.gTitleIsOk) {
            WorkActivity.showTipDialog(getResources().getString(R.string.do_not_find_tilt), this);
            return;
        }

        SysPara.gTitleLeft = WorkActivity.gOrigenTitleValue;
        WorkActivity.showTipDialog(getResources().getString(R.string.set_success), this);
    }

    public void btEnableTiltControlClicked(View v) {
        // Changes SysPara right away; save is what persists it.
        SysPara.gHasTitleControl ^= true;
        ivEnableTiltControl.setImageDrawable(ContextCompat.getDrawable(context, SysPara.gHasTitleControl ? R.drawable.bt_enable : R.drawable.bt_disable));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        task.cancel();
    }

    /**
     * Swallows every back-key event, both press and release, so the activity cannot be left with
     * the back key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return true;

        return super.dispatchKeyEvent(event);
    }
}

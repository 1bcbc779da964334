/*
 * Edits the levelling valve parameters held as static fields in GnssLevelPara: a shift step, a
 * dead band, rise and fall strengths and times for a left and a right valve, and each valve's
 * direction. onCreate fills the fields from those globals. onCreate and onResume both show the
 * right-valve panel only when SysPara.gSysStructure is 1. Saving validates all ten numbers first,
 * then writes them to GnssLevelPara and to the "paraData" preferences before closing. Other
 * handlers open the advanced settings screen directly and the handle settings screen behind a
 * password dialog checked by SHA-256 hash.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.R;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.example.gnsslevel.Util.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class LevelSettingActivity extends BaseActivity {
    private EditText etDeadBand;
    private EditText etShiftStep;
    private EditText etUpStrength;
    private EditText etUpTime;
    private EditText etDownStrength;
    private EditText etDownTime;
    private EditText etRightUpStrength;
    private EditText etRightUpTime;
    private EditText etRightDownStrength;
    private EditText etRightDownTime;
    private Button btValvOriention;
    private Button btRightValvOriention;
    /**
     * Panel holding the right valve's fields; visible only for a structure value of exactly 1.
     */
    private LinearLayout llRightValvSet;
    private LinearLayout llValvaSetTitle;
    private LinearLayout llLeftValvSet;
    /**
     * Title that turns into a red warning when the controller cannot drive the configured
     * structure.
     */
    private TextView tvLevelSetTitle;
    private SharedPreferences gSp;
    private Button btDefineHandleFunc;
    private Button btTitleCali;
    // SHA-256 (hex) of the handle-settings password; the password itself is not kept in the app.
    private static final String HANDLE_SET_PASSWORD_SHA256 = "6a6d04fb1dda0aea3b79c607ba1a2eb68636261471beaf7cfbaaff82ec04d18d";

    /*
     * 数据初始化：数据的初始化放在定时器中，刷新时间为1s，刷新控件的值
     * */
    private void initTimer(){
        Timer timer = new Timer();
        timer.schedule(task, 1000, 1000);

    }
    //定时器显示控件的值
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() { //子线程不能刷新UI
                @Override
                public void run() {
                    etDeadBand.setText("" + GnssLevelPara.gDeadBand);
                    etUpStrength.setText("" + GnssLevelPara.gUpStrength);
                    etUpTime.setText("" + GnssLevelPara.gUpTime);
                    etDownStrength.setText("" + GnssLevelPara.gDownStrength);
                    etDownTime.setText("" + GnssLevelPara.gDownTime);
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_setting);
        etDeadBand = (EditText) findViewById(R.id.et_deadband);
        etUpStrength = (EditText) findViewById(R.id.et_upstrength);
        etUpTime = (EditText) findViewById(R.id.et_uptime);
        etDownStrength = (EditText) findViewById(R.id.et_downstrength);
        etDownTime = (EditText) findViewById(R.id.et_downtime);
        etRightUpStrength = (EditText) findViewById(R.id.et_rightUpstrength);
        etRightUpTime = (EditText) findViewById(R.id.et_rightUptime);
        etRightDownStrength = (EditText) findViewById(R.id.et_rightDownstrength);
        etRightDownTime = (EditText) findViewById(R.id.et_rightDowntime);
        etShiftStep = (EditText) findViewById(R.id.et_shiftStep);
        btValvOriention = (Button) findViewById(R.id.bt_valvOriention);
        btRightValvOriention = (Button) findViewById(R.id.bt_rightValvOriention);
        btTitleCali = (Button) findViewById(R.id.bt_title);
        llRightValvSet = (LinearLayout) findViewById(R.id.ll_rightValvSet);
        llValvaSetTitle = (LinearLayout) findViewById(R.id.ll_valvSetTitle);
        tvLevelSetTitle = (TextView) findViewById(R.id.tv_levelSetTitle);
        llLeftValvSet = (LinearLayout) findViewById(R.id.ll_leftValvSet);
        btDefineHandleFunc = (Button) findViewById(R.id.bt_defineHandle);
        // The define-handle button appears only when WorkActivity reports the flag as exactly 1.
        if(1 == WorkActivity.gControllerSupportDefineHandleFunc) {
            btDefineHandleFunc.setVisibility(View.VISIBLE);
        } else{
            btDefineHandleFunc.setVisibility(View.GONE);
        }
        gSp = getSharedPreferences("paraData", Context.MODE_PRIVATE);
        // Fields are filled once here from the globals; values typed afterwards reach
        // GnssLevelPara only through btSaveAndBackClick.
        etDeadBand.setText("" + GnssLevelPara.gDeadBand);
        etShiftStep.setText("" + GnssLevelPara.gShiftStep);
        etUpStrength.setText("" + GnssLevelPara.gUpStrength);
        etUpTime.setText("" + GnssLevelPara.gUpTime);
        etDownStrength.setText("" + GnssLevelPara.gDownStrength);
        etDownTime.setText("" + GnssLevelPara.gDownTime);
        etRightUpStrength.setText("" + GnssLevelPara.gRightUpStrength);
        etRightUpTime.setText("" + GnssLevelPara.gRightUpTime);
        etRightDownStrength.setText("" + GnssLevelPara.gRightDownStrength);
        etRightDownTime.setText("" + GnssLevelPara.gRightDownTime);
        // The number input type limits the soft keyboard to digits, so no minus sign can be typed,
        // but an empty field can still reach parsePara on save.
        etDeadBand.setInputType(InputType.TYPE_CLASS_NUMBER);
        etShiftStep.setInputType(InputType.TYPE_CLASS_NUMBER);
        etUpStrength.setInputType(InputType.TYPE_CLASS_NUMBER);
        etUpTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDownStrength.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDownTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        etRightUpStrength.setInputType(InputType.TYPE_CLASS_NUMBER);
        etRightUpTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        etRightDownStrength.setInputType(InputType.TYPE_CLASS_NUMBER);
        etRightDownTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        setBtValvOrientionText(btValvOriention, GnssLevelPara.gValvOrientionIsForward);
        setBtValvOrientionText(btRightValvOriention, GnssLevelPara.gRightValvOrientionIsForward);
        // A value of exactly 1 means two valves: the right panel and its title appear and the left
        // panel loses its indent. Any other value hides them and shifts the left panel 200 pixels
        // right, since leftMargin is in pixels.
        if(1 == SysPara.gSysStructure) {
            llRightValvSet.setVisibility(View.VISIBLE);
            llValvaSetTitle.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llLeftValvSet.getLayoutParams();
            lp.leftMargin = 0;
            llLeftValvSet.setLayoutParams(lp);
        }else{
            llRightValvSet.setVisibility(View.GONE);
            llValvaSetTitle.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llLeftValvSet.getLayoutParams();
            lp.leftMargin = 200;
            llLeftValvSet.setLayoutParams(lp);
        }
        // Any structure above 0 on a controller reporting less than 1 gets the red warning,
        // including values other than 1 that the layout code above treats as single.
        if((WorkActivity.gControllerSupportStructure < 1)&&(SysPara.gSysStructure > 0)){
            tvLevelSetTitle.setText(getResources().getString(R.string.controller_only_support_single_receiver));
            tvLevelSetTitle.setTextColor(Color.RED);
        }

    }
    /**
     * Only sets the label; callers flip the global first and pass the new value.
     */
    private void setBtValvOrientionText(Button bt, boolean isForward) {
        if (isForward) {
            bt.setText(getResources().getString(R.string.valv_positive));
        } else {
            bt.setText(getResources().getString(R.string.valv_negative));
        }
    }
    // 调整阀门方向
    public void btValvOrientionClicked(View view) {
        // The toggle writes GnssLevelPara at once, so the new direction is in effect in memory
        // even if the user never saves; only btSaveAndBackClick persists it.
        GnssLevelPara.gValvOrientionIsForward = !GnssLevelPara.gValvOrientionIsForward;
        setBtValvOrientionText(btValvOriention, GnssLevelPara.gValvOrientionIsForward);
    }
    // 调整阀门方向
    public void btRightValvOrientionClicked(View view) {
        GnssLevelPara.gRightValvOrientionIsForward = !GnssLevelPara.gRightValvOrientionIsForward;
        setBtValvOrientionText(btRightValvOriention, GnssLevelPara.gRightValvOrientionIsForward);
    }
    //高级设置点击事件，切换activity
    public void btAdvanceSetClicked(View view) {
        // Opens the advanced screen on top of this one; onResume re-applies the structure layout
        // when this screen comes back.
        Intent intent = new Intent(LevelSettingActivity.this, AdvanceLevelSettingActivity.class);
        startActivity(intent);
    }

    public void btHandleSetClicked(View view) {
        // The inflated layout must contain et_password, tv_logout_confirm and tv_logout_cancel,
        // which are looked up on it below.
        View dialog_password = View.inflate(this, R.layout.dialog_password, null);
        String title = "\u5bc6\u7801\u9519\u8bef\uff01";
        final RoundCornerDialog roundCornerDialog = new RoundCornerDialog(this, 0, 0, dialog_password, R.style.RoundCornerDialog);
        roundCornerDialog.show();
        // Outside touches and, through the shared key listener, the back key cannot close the
        // dialog, so the user must pick confirm or cancel.
        roundCornerDialog.setCanceledOnTouchOutside(false);
        /**
         * 屏蔽返回键
         */
        roundCornerDialog.setOnKeyListener(WorkActivity.keylistener);
        // Declared final so the confirm listener can read it.
        final EditText etPassword = (EditText)dialog_password.findViewById(R.id.et_password);
        TextView tvLogout_confirm = (TextView) dialog_password.findViewById(R.id.tv_logout_confirm);
        TextView tvLogout_cancel = (TextView) dialog_password.findViewById(R.id.tv_logout_cancel);
        //确认按钮点击事件
        tvLogout_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString().trim();
                // Only hashes are compared: the trimmed input is hashed the same way as the stored
                // constant, so leading or trailing spaces make no difference.
                if(HANDLE_SET_PASSWORD_SHA256.equals(sha256Hex(password))){
                    // Dismissed before starting HandleSet so the dialog is not left open on this
                    // activity.
                    roundCornerDialog.dismiss();
                    //切换activity，跳转到手柄设置页面
                    Intent intent = new Intent(LevelSettingActivity.this, HandleSet.class);
                    startActivity(intent);
                }else{
                    // A wrong password shows the tip and also closes the password dialog, so
                    // another attempt starts again from the button.
                    WorkActivity.showTipDialog(title,LevelSettingActivity.this);
                    roundCornerDialog.dismiss();
                }
            }
        });
        tvLogout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; nothing else changes.
                roundCornerDialog.dismiss();
            }
        });

    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte, the same form as
     * HANDLE_SET_PASSWORD_SHA256.
     */
    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x treats a byte as unsigned and pads to two digits, so a byte of -1 gives
                // "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // On any exception the result cannot match the 64-character constant, so the password
            // is refused.
            return "";
        }
    }

    // An empty field or a number too large for an int gives -1, which every range below refuses.
    private static int parsePara(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    //校验并保存参数后返回
    public void btSaveAndBackClick(View v){
        // Fields are checked one at a time in screen order, and the first out-of-range value
        // returns early. Nothing has been written at that point, so a rejected save changes no
        // global and no stored value.
        String shiftStepStr = etShiftStep.getText().toString().trim();
        int shiftStep = parsePara(shiftStepStr);
        // Bounds used on this screen: shift step 1 to 100, precision 10 to 100, strengths 1 to
        // 100, times 10 to 1000.
        boolean ret = Utils.isParaValid(shiftStep, 1, 100, this, getResources().getString(R.string.shift_step));
        if(!ret){
            return;
        }
        //调高水泥阀参数：精度
        String deadbandstr = etDeadBand.getText().toString().trim();
        int deadBand = parsePara(deadbandstr);
        ret = Utils.isParaValid(deadBand, 10, 100, this, getResources().getString(R.string.level_precision));
        if(!ret){
            return;
        }
        //调高水泥阀参数：上升强度
        String upstrengthStr = etUpStrength.getText().toString().trim();
        int upStrength = parsePara(upstrengthStr);
        ret = Utils.isParaValid(upStrength, 1, 100, this, getResources().getString(R.string.rising_strength));
        if(!ret){
            return;
        }
        //调高水泥阀参数：上升时间
        String uptimeStr = etUpTime.getText().toString().trim();
        int upTime = parsePara(uptimeStr);
        ret = Utils.isParaValid(upTime, 10, 1000, this, getResources().getString(R.string.rising_time));
        if(!ret){
            return;
        }
        //调高水泥阀参数：下降强度
        String downStrengthStr = etDownStrength.getText().toString().trim();
        int downStrength = parsePara(downStrengthStr);
        ret = Utils.isParaValid(downStrength, 1, 100, this, getResources().getString(R.string.falling_strength));
        if(!ret){
            return;
        }
        //调高水泥阀参数：下降时间
        String downTimeStr = etDownTime.getText().toString().trim();
        int downTime = parsePara(downTimeStr);
        ret = Utils.isParaValid(downTime, 10, 1000, this, getResources().getString(R.string.falling_time));
        if(!ret){
            return;
        }
        //右调高水泥阀参数：上升强度
        String rightUpStrengthStr = etRightUpStrength.getText().toString().trim();
        int rightUpStrength = parsePara(rightUpStrengthStr);
        ret = Utils.isParaValid(rightUpStrength, 1, 100, this, getResources().getString(R.string.rising_strength));
        if(!ret){
            return;
        }
        //右调高水泥阀参数：上升时间
        String rightUpTimeStr = etRightUpTime.getText().toString().trim();
        int rightUpTime = parsePara(rightUpTimeStr);
        ret = Utils.isParaValid(rightUpTime, 10, 1000, this, getResources().getString(R.string.rising_time));
        if(!ret){
            return;
        }
        //右调高水泥阀参数：下降强度
        String rightDownStrengthStr = etRightDownStrength.getText().toString().trim();
        int rightDownStrength = parsePara(rightDownStrengthStr);
        ret = Utils.isParaValid(rightDownStrength, 1, 100, this, getResources().getString(R.string.falling_strength));
        if(!ret){
            return;
        }
        //右调高水泥阀参数：下降时间
        String rightDownTimeStr = etRightDownTime.getText().toString().trim();
        int rightDownTime = parsePara(rightDownTimeStr);
        ret = Utils.isParaValid(rightDownTime, 10, 1000, this, getResources().getString(R.string.falling_time));
        if(!ret){
            return;
        }
        //保存参数值
        GnssLevelPara.gShiftStep = shiftStep;
        GnssLevelPara.gDeadBand = deadBand;
        GnssLevelPara.gUpStrength = upStrength;
        GnssLevelPara.gUpTime = upTime;
        GnssLevelPara.gDownTime = downTime;
        GnssLevelPara.gDownStrength = downStrength;
        GnssLevelPara.gRightUpStrength = rightUpStrength;
        GnssLevelPara.gRightUpTime = rightUpTime;
        GnssLevelPara.gRightDownTime = rightDownTime;
        GnssLevelPara.gRightDownStrength = rightDownStrength;
        //保存到文件
        SharedPreferences.Editor edt = gSp.edit();
        // Stored keys put Right after up or down (upRightStrength for gRightUpStrength), unlike
        // the field names; any reader of "paraData" must use these exact keys.
        edt.putInt("shiftStep", shiftStep);
        edt.putInt("deadBand", deadBand);
        edt.putInt("upStrength", upStrength);
        edt.putInt("upTime", upTime);
        edt.putInt("downStrength", downStrength);
        edt.putInt("downTime", downTime);
        edt.putInt("upRightStrength", rightUpStrength);
        edt.putInt("upRightTime", rightUpTime);
        edt.putInt("downRightStrength", rightDownStrength);
        edt.putInt("downRightTime", rightDownTime);
        // The direction flags were already changed in memory by the toggle buttons; this is where
        // they are persisted.
        edt.putBoolean("valvOriention", GnssLevelPara.gValvOrientionIsForward);
        edt.putBoolean("rightValvOriention", GnssLevelPara.gRightValvOrientionIsForward);
        // commit writes synchronously, so the values are stored before finish closes the screen.
        edt.commit();
        finish();
    }

    @Override
    protected void onResume() {
        // Repeats the layout and warning logic from onCreate, so the panels follow the current
        // SysPara.gSysStructure and WorkActivity.gControllerSupportStructure each time the screen
        // returns to the foreground.
        super.onResume();
        // 单/双轨
        if(1 == SysPara.gSysStructure) {
            llRightValvSet.setVisibility(View.VISIBLE);
            llValvaSetTitle.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llLeftValvSet.getLayoutParams();
            lp.leftMargin = 0;
            llLeftValvSet.setLayoutParams(lp);
        }else{
            llRightValvSet.setVisibility(View.GONE);
            llValvaSetTitle.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llLeftValvSet.getLayoutParams();
            lp.leftMargin = 200;
            llLeftValvSet.setLayoutParams(lp);
        }
        if((WorkActivity.gControllerSupportStructure < 1)&&(SysPara.gSysStructure > 0)){
            tvLevelSetTitle.setText(getResources().getString(R.string.controller_only_support_single_receiver));
            tvLevelSetTitle.setTextColor(Color.RED);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the back key; the only finish call on this screen is in btSaveAndBackClick.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}

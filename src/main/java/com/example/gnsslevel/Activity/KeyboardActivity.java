/*
 * Lets the user type an authorization code on 36 on-screen keys (digits and letters) and checks
 * it. The code is decoded with WorkActivity.gSerialNumber into an expiry date. That date is
 * compared with the date of the latest EventBus location event, so validity rests on GNSS time,
 * not the device clock. An accepted code sets WorkActivity's validity flag and auth date. It is
 * also saved as "authDate" in the "paraData" preferences, which onCreate reads back for display.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.gnsslevel.Encode;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeyboardActivity extends BaseActivity {
    private TextView tvAuthCode;
    private TextView tvAuthDate;
    private TextView tvSysID;
    /**
     * Each of the 36 entries both names its button id (bt_keyboard_ plus the entry) and is the
     * text that button appends to the code.
     */
    private String[] gBaseCase = new String[]{"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H",
            "I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};//键盘基配
    private SharedPreferences gSp;
    private LocationInfo gLoc = new LocationInfo();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);
        tvAuthCode = (TextView) findViewById(R.id.tv_authCode);
        tvSysID = (TextView) findViewById(R.id.tv_SysId);
        tvAuthDate = (TextView) findViewById(R.id.tv_authDate);
        gSp = getSharedPreferences("paraData", Context.MODE_PRIVATE);
        // Until a code has been accepted, the key is absent and the default 1970-01-01 is shown.
        String authDate = gSp.getString("authDate", "1970-01-01");
        tvAuthDate.setText(authDate);

        tvSysID.setText(WorkActivity.gSerialNumber);
        for (int i = 0; i < gBaseCase.length; i++) {
            int id = 0;
            String buttonName = "bt_keyboard_" + gBaseCase[i];
            try {
                // Reads the id from the generated R.id class by reflection, so each entry needs a
                // matching view id; if the field is missing, id stays 0 and no button is found.
                id = R.id.class.getField(buttonName).getInt(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            Button btKeyboardButton = (Button) findViewById(id);
            final String index = gBaseCase[i];
            btKeyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String authCode = tvAuthCode.getText().toString().trim();
                    // Appends the pressed character, e.g. "7A" followed by a press on 3 gives
                    // "7A3".
                    authCode = authCode + index;
                    tvAuthCode.setText(authCode);
                }
            });
        }
        EventBus.getDefault().register(this);
    }
    //接收EventBus传过来的定位值
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        gLoc = loc;
        LogUtil.i("eventbus", loc.getUtcTime() + " lon:" + loc.getLon());
    }
    //删除键盘上输入的值
    public void btDelClick(View v){
        String authCode = tvAuthCode.getText().toString().trim();
        // An empty code has nothing to delete, and substring would otherwise get an end index of
        // -1.
        if(authCode.length() < 1){
            return;
        } else {
            authCode = authCode.substring(0,authCode.length()-1);
            tvAuthCode.setText(authCode);
        }
    }
    //键盘界面点击取消
    public void btKeyBoardBackClick(View v){
        finish();
    }
    public void btAuthClick(View v){
        String authCode = tvAuthCode.getText().toString().trim();
        String date = "";
        LogUtil.i("authCode: ",authCode);
        try {
            // Any exception while decoding means an invalid code; the result "expire" is a
            // separate case for a code that decoded but has run out.
            date = Encode.getAuthDate(authCode,WorkActivity.gSerialNumber);
            LogUtil.i("authCode: ",date);
            if (date.equals("expire")) {
                WorkActivity.showTipDialog(getResources().getString(R.string.auth_code_expired), this);
                return;
            }
        } catch (Exception e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.invalid_auth_code), this);
            return;
        }
        if (gLoc == null) {
            WorkActivity.showTipDialog(getResources().getString(R.string.no_gnss), this);
            return;
        }

        String utcTime = gLoc.getUtcTime();
        if (utcTime == null||utcTime.equals("")) {
            WorkActivity.showTipDialog(getResources().getString(R.string.no_gnss_time), this);
            return;
        }
        // Assumes the UTC time begins with a 10-character date written in the same form as the
        // decoded expiry date.
        String dateTime = utcTime.substring(0, 10);
        // Compares character by character, which follows calendar order only for zero-padded,
        // year-first dates of equal length; an earlier GNSS date gives a negative result and the
        // code is accepted, while an equal or later one is rejected.
        if (dateTime.compareTo(date) < 0) {
            WorkActivity.gIsSystemValid = true;
            tvAuthDate.setText(date);
            WorkActivity.gAuthDate = date;
            WorkActivity.showTipDialog(date, this);
            SharedPreferences.Editor editor = gSp.edit();
            editor.putString("authDate", date);
            editor.commit();
        } else {
            WorkActivity.showTipDialog(getResources().getString(R.string.auth_code_expired), this);
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the back key, so this screen is left through the cancel button rather than the
        // hardware back button.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it EventBus would keep delivering
        // events to the destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    public void btgecodeclicked(View view) {
        String date = "20230303";
        String sysId = "7263200195";
        String password = Encode.generatePassword(date, sysId);
        WorkActivity.showTipDialog(password, this);
    }
}

/*
 * Shows a 500x500 QR code for a JSON string built from WorkActivity's serial number, a fixed
 * system name, and the static gLon and gLat to five decimals, longitude first. gLat and gLon must
 * be assigned before onCreate, or they encode as 0. The back handler only finishes the activity.
 */
package com.example.gnsslevel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.gnsslevel.Activity.BaseActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

public class OnlineServerActivity extends BaseActivity {
    public static float gLat;
    public static float gLon;
    private ImageView imEqupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_server);
        imEqupInfo = findViewById(R.id.im_equpInfo);
        String serialNumber = WorkActivity.gSerialNumber;
        //设备编号及位置信息二维码
        String content = String.format("{\"equpid\":\"%s\",\"system\":\"%s\",\"coordinate\":[%.5f,%.5f]}", serialNumber, "pingdi", gLon, gLat);
        Bitmap qrBitmap = EncodingUtils.createQRCode(content, 500, 500, null);
        imEqupInfo.setImageBitmap(qrBitmap);
    }

    public void btOlineServerBackClick(View view){
        finish();
    }
}

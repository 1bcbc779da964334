/*
 * Forwards location data from a broadcast to a Handler: each Intent carrying a "locationinfo"
 * extra becomes a Message with what 1 and the LocationInfo as obj.
 */
package com.example.gnsslevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

/*
 *Broadcast receiver
 */
public class DataReceiver extends BroadcastReceiver {
    private LocationInfo info;
    private Handler mHandler;
    public DataReceiver(Handler mHandler) {
        this.mHandler = mHandler;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable extra = intent.getSerializableExtra("locationinfo");
        // Intents without that extra are ignored.
        if (extra!=null) {
            info = (LocationInfo) extra;
            Message msg = Message.obtain();
            msg.obj = info;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }
}

package com.example.gnsslevel.netConnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Register for ConnectivityManager.CONNECTIVITY_ACTION (needs ACCESS_NETWORK_STATE). Each
 * broadcast reads the active network, stores the result in gNetWorkIsOK for the whole app and
 * reports it to the listener, if one is set.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * true while the active network is connected; false until the first broadcast arrives.
     */
    public static volatile boolean gNetWorkIsOK = false;

    private IgetNetworkStatus igetNetworkStatus;

    public void setIgetNetworkStatus(IgetNetworkStatus igetNetworkStatus) {
        this.igetNetworkStatus = igetNetworkStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        String type = (info == null || info.getTypeName() == null) ? "" : info.getTypeName();
        String extra = (info == null || info.getExtraInfo() == null) ? "" : info.getExtraInfo();
        gNetWorkIsOK = connected;
        if (igetNetworkStatus != null) {
            igetNetworkStatus.onNetworkStatusChanged(connected, type, extra);
        }
    }
}

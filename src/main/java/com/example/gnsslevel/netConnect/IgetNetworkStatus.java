package com.example.gnsslevel.netConnect;

/**
 * Network state reported by NetworkChangeReceiver: connected or not, the network type name
 * (e.g. "WIFI", "MOBILE", "" when none) and its extra info ("" when none).
 */
public interface IgetNetworkStatus {
    void onNetworkStatusChanged(boolean isConnected, String type, String info);
}

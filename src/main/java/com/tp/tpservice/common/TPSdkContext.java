/*
 * Keeps one process-wide SDK context holding the device info, the TaskManager, an optional log
 * stream listener and an optional rules wrapper. getInstance returns the single instance held by
 * the nested holder class, which the JVM creates once, on first use of that holder. clear resets
 * the state for reuse while keeping the same DeviceInfo and TaskManager objects.
 */
package com.tp.tpservice.common;

import info.DeviceInfo;

import machine.TaskManager;

import com.tp.tpservice.tplog.TPRulesWrapper;
import com.tp.tpservice.utils.OnLogStreamDataListener;

public class TPSdkContext {

    private DeviceInfo deviceInfo = null; //设备信息
    private TaskManager gStateDrivenWrapper = null; //驱动状态
    private OnLogStreamDataListener mOnLogStreamDataListener = null;
    private TPRulesWrapper mRulesWrapper = null;

    private TPSdkContext() {
        deviceInfo = new DeviceInfo();
        gStateDrivenWrapper = new TaskManager();
    }

    public static TPSdkContext getInstance() {
        return TPSdkContextInstance.INSTANCE;
    }

    /**
     * Resets fields in place rather than replacing objects, so references taken from getDeviceInfo
     * or getStateDrivenWrapper stay valid; strings become empty and shaValue null.
     */
    public void clear() {
        this.deviceInfo.publicKey = "";
        this.deviceInfo.effuseId = "";
        this.deviceInfo.productNumber = "";
        this.deviceInfo.serialNumber = "";
        this.deviceInfo.shaValue = null;
        this.gStateDrivenWrapper.clear();
        this.mOnLogStreamDataListener = null;
        this.mRulesWrapper = null;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public OnLogStreamDataListener getOnLogStreamDataListener() {
        return mOnLogStreamDataListener;
    }

    public void setOnLogStreamDataListener(OnLogStreamDataListener onLogStreamDataListener) {
        this.mOnLogStreamDataListener = onLogStreamDataListener;
    }

    public TPRulesWrapper getRulesWrapper() {
        return mRulesWrapper;
    }

    public void setRulesWrapper(TPRulesWrapper mRulesWrapper) {
        this.mRulesWrapper = mRulesWrapper;
    }

    public TaskManager getStateDrivenWrapper() {
        return gStateDrivenWrapper;
    }

    public static class TPSdkContextInstance {
        private static final TPSdkContext INSTANCE = new TPSdkContext();

        private TPSdkContextInstance() {
        }
    }
}

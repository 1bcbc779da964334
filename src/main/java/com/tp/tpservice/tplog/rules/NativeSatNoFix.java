/*
 * Runs the satellite no-fix rule in native code and reports hits to a listener. initRule must run
 * first: it stores the listener, passes SatNoFixParams or null to the native init and returns that
 * init's code. onData feeds each chunk to the native detector and posts message 100 to the
 * inherited mainHandler on a hit. onRefresh reports a TPRULES_SAT_NO_FIX device error event, and
 * onClose ends the native detector.
 */
package com.tp.tpservice.tplog.rules;

import app.callback.DataCallback;

import com.tp.tpservice.common.TPStateCode;
import com.tp.tpservice.tplog.OnRuleJudgeListener;
import com.tp.tpservice.tplog.common.TPEventLevel;
import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.tplog.common.TPRulesID;
import com.tp.tpservice.tplog.common.TPRulesParams;

public class NativeSatNoFix extends DataCallback {

    /**
     * Set by initRule only when given a non-null listener; while it is null, onRefresh does
     * nothing.
     */
    public OnRuleJudgeListener ruleJudgeListener = null;
    public int initRule(TPRulesParams rulesParams, OnRuleJudgeListener ruleJudgeListener){
        // 6301: missing listener or unsupported parameters
        if(ruleJudgeListener == null){
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }
        // Stored before the parameter check, so a rejected parameter type still leaves this
        // listener in place.
        this.ruleJudgeListener = ruleJudgeListener;
        // Null parameters reach the native init as null; FreqJamDetectParams or any other subclass
        // is rejected.
        if(rulesParams == null){
            return ruleSatNoFixInit(null);
        }else if(rulesParams instanceof SatNoFixParams){
            return ruleSatNoFixInit((SatNoFixParams)rulesParams);
        }else
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
    }

    @Override
    public void onRefresh(){
        if(ruleJudgeListener != null) {
            // The time passed is wall-clock milliseconds at the moment of the report.
            ruleJudgeListener.onRuleJudgeResult(TPRulesID.TPRULES_SAT_NO_FIX, TPLogType.TPLOG_TYPE_DEVICE, TPEventLevel.TPEVENT_LEVEL_ERROR, System.currentTimeMillis());
        }
    }

    @Override
    public void onData(byte[] data, int length){
        // length becomes the native size argument; any code other than 1 is ignored.
        int retCode = ruleSatNoFixDetect(data,length);
        // 1: the native detector reported a hit
        if (retCode == 1) {
            // A hit goes through the inherited mainHandler, not straight to the listener.
            mainHandler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onClose(){
        // Ends the native detector each time onClose is called.
        ruleSatNoFixClose();
    }

    /**
     * The native library must be loaded before these are called, or they throw
     * UnsatisfiedLinkError.
     */
    private native int ruleSatNoFixInit(SatNoFixParams params);
    private native int ruleSatNoFixDetect(byte[] data, int size);
    private native void ruleSatNoFixClose();
}

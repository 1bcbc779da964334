/*
 * Runs the frequency-jam rule in native code and reports hits to a listener. initRule must come
 * first: it stores the listener, hands the parameters to the native init and returns that init's
 * code. Each onData chunk then goes to the native detector, and a hit posts message 100 to
 * mainHandler, which is inherited from DataCallback. onRefresh reports a TPRULES_FREQJAM device
 * error event to the listener, and onClose ends the native detector.
 */
package com.tp.tpservice.tplog.rules;

import app.callback.DataCallback;

import com.tp.tpservice.common.TPStateCode;
import com.tp.tpservice.tplog.OnRuleJudgeListener;
import com.tp.tpservice.tplog.common.TPEventLevel;
import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.tplog.common.TPRulesID;
import com.tp.tpservice.tplog.common.TPRulesParams;

public class NativeFreqJam extends DataCallback {

    /**
     * Only initRule sets this here, and only when given a non-null listener; while it is null,
     * onRefresh reports nothing.
     */
    public OnRuleJudgeListener ruleJudgeListener = null;
    public int initRule(TPRulesParams rulesParams, OnRuleJudgeListener ruleJudgeListener){
        // 6301: missing listener or unsupported parameters
        if(ruleJudgeListener == null){
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
        }
        // The listener is stored before the parameters are checked, so a call later rejected for
        // its parameter type still replaces the listener.
        this.ruleJudgeListener = ruleJudgeListener;
        // Null parameters reach the native init as null; any other TPRulesParams subclass, such as
        // SatNoFixParams, is rejected.
        if(rulesParams == null){
            return ruleFreqJamInit(null);
        }else if(rulesParams instanceof FreqJamDetectParams){
            return ruleFreqJamInit((FreqJamDetectParams)rulesParams);
        }else
            return TPStateCode.TP_SDK_PARAMS_ILLEGAL;
    }

    @Override
    public void onRefresh(){
        if(ruleJudgeListener != null) {
            // Every report uses the same rule, type and level, stamped with wall-clock
            // milliseconds.
            ruleJudgeListener.onRuleJudgeResult(TPRulesID.TPRULES_FREQJAM, TPLogType.TPLOG_TYPE_DEVICE, TPEventLevel.TPEVENT_LEVEL_ERROR, System.currentTimeMillis());
        }
    }

    @Override
    public void onData(byte[] data, int length){
        // length is passed as the native size argument; only return code 1 acts.
        int retCode = ruleFreqJamDetect(data,length);
        // 1: the native detector reported a hit
        if (retCode == 1) {
            // A hit is handed to mainHandler rather than to the listener directly.
            mainHandler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onClose(){
        // Native detector state is closed whenever onClose fires.
        ruleFreqJamClose();
    }

    /**
     * These JNI methods need their native library to be loaded first, or the first call throws
     * UnsatisfiedLinkError.
     */
    private native int ruleFreqJamInit(FreqJamDetectParams params);
    private native int ruleFreqJamDetect(byte[] data, int size);
    private native void ruleFreqJamClose();
}

/*
 * Parameters for the frequency-jam rule: a list of FreqJamParams entries that NativeFreqJam passes
 * to its native init.
 */
package com.tp.tpservice.tplog.rules;

import com.tp.tpservice.tplog.common.TPRulesParams;

import java.util.List;

/**
 * 干扰规则参数
 */

public class FreqJamDetectParams extends TPRulesParams {

    /**
     * Stays null until set; the setter keeps the caller's list rather than copying it.
     */
    private List<FreqJamParams> freqJamParams;

    public List<FreqJamParams> getFreqJamParams() {
        return freqJamParams;
    }

    public void setFreqJamParams(List<FreqJamParams> freqJamParams) {
        this.freqJamParams = freqJamParams;
    }
}

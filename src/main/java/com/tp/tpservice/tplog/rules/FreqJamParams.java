/*
 * One mutable entry for the jam rule, made of a TPChannel, a cn0 float and a locktime float, set
 * through the constructor or the setters.
 */
package com.tp.tpservice.tplog.rules;

import com.tp.tpservice.tplog.common.TPRulesParams;

public class FreqJamParams extends TPRulesParams {

    /**
     * None of these fields is checked, so channel may be null and the floats may take any value.
     */
    private TPChannel channel;
    private float cn0;
    private float locktime;

    /**
     * The constructor argument locktimes is stored in the field locktime.
     */
    public FreqJamParams(TPChannel channel, float cn0, float locktimes){
        this.channel = channel;
        this.cn0 = cn0;
        this.locktime = locktimes;
    }

    public TPChannel getChannel() {
        return channel;
    }

    public float getCn0() {
        return cn0;
    }

    public float getLocktime() {
        return locktime;
    }

    public void setChannel(TPChannel channel) {
        this.channel = channel;
    }

    public void setCn0(float cn0) {
        this.cn0 = cn0;
    }

    public void setLocktime(float locktime) {
        this.locktime = locktime;
    }
}

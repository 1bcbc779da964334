/*
 * Holds license status as plain fields with getters and setters: active, use_stat, active_time,
 * exp_time and the alg_arr list. It matches MqttLicenseResponse.DataBean.LicenseBean field for
 * field.
 */
package com.tp.tpservice.common;

import java.util.List;

public class TPLicenseInfo {

    private int active;
    private int use_stat;
    private long active_time;
    private long exp_time;
    /**
     * setAlg_arr stores the caller's list itself, not a copy, and getAlg_arr returns that same
     * list.
     */
    private List<String> alg_arr;


    public int getActive() {
        return active;
    }

    public long getActive_time() {
        return active_time;
    }

    public List<String> getAlg_arr() {
        return alg_arr;
    }

    public long getExp_time() {
        return exp_time;
    }

    public int getUse_stat() {
        return use_stat;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setActive_time(long active_time) {
        this.active_time = active_time;
    }

    public void setAlg_arr(List<String> alg_arr) {
        this.alg_arr = alg_arr;
    }

    public void setExp_time(long exp_time) {
        this.exp_time = exp_time;
    }

    public void setUse_stat(int use_stat) {
        this.use_stat = use_stat;
    }

    /**
     * A null alg_arr prints as null through concatenation.
     */
    @Override
    public String toString() {
        return "TPLicenseInfo{" +
                "active=" + active +
                ", use_stat=" + use_stat +
                ", active_time=" + active_time +
                ", exp_time=" + exp_time +
                ", alg_arr=" + alg_arr +
                '}';
    }
}

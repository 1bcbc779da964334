/*
 * Four int settings for the satellite no-fix rule, read as one object by NativeSatNoFix's native
 * init. Each is 0 until its setter runs.
 */
package com.tp.tpservice.tplog.rules;

import com.tp.tpservice.tplog.common.TPRulesParams;

public class SatNoFixParams extends TPRulesParams {

    private int inoFixMS;
    private int sat;
    private int ephNum;
    private int minCN0;

    public int getInoFixMS() {
        return inoFixMS;
    }

    public int getSat() {
        return sat;
    }

    public int getEphNum() {
        return ephNum;
    }

    public int getMinCN0() {
        return minCN0;
    }

    /**
     * The parameter noFixMS is stored in the field inoFixMS.
     */
    public void setInoFixMS(int noFixMS) {
        this.inoFixMS = noFixMS;
    }

    public void setSat(int sat) {
        this.sat = sat;
    }

    public void setEphNum(int ephNum) {
        this.ephNum = ephNum;
    }

    public void setMinCN0(int minCN0) {
        this.minCN0 = minCN0;
    }

}

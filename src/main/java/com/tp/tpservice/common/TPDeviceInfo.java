package com.tp.tpservice.common;

/**
 * Product number and serial number of the receiver, as read from its version record.
 */
public class TPDeviceInfo {

    private String pn;
    private String sn;


    public String getPn() {
        return pn;
    }

    public String getSn() {
        return sn;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return "TPDeviceInfo{" +
                "pn='" + pn + '\'' +
                ", sn='" + sn + '\'' +
                '}';
    }
}

/*
 * Mutable holder for one radio configuration: version, base ID, transmit and receive frequency,
 * protocol and air link rate, all kept as strings. Each field starts as an empty string rather
 * than null, so a getter returns "" until its setter runs. Setters store whatever they are given,
 * including null, with no format checking.
 */
package com.example.gnsslevel;

public class RadioPara {
    private String Version = "";     // 无线配置版本号(可不设)
    private String ID = "";          // 基站ID
    private String TxFreq = "";       // 发射频率
    private String RxFreq = "";       // 接收频率
    private String Protocol = "";    // 协议
    private String WirelessLinkRate = "";   // 空中传输速率

    public String getVersion() {
        return Version;
    }

    public String getId() {
        return ID;
    }

    public String getTxFreq() {
        return TxFreq;
    }

    public String getRxFreq() {
        return RxFreq;
    }

    public String getProtocol() {
        return Protocol;
    }

    public String getWirelessLinkRate() {
        return WirelessLinkRate;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public void setId(String ID) {
        this.ID = ID;
    }

    public void setTxFreq(String txFreq) {
        TxFreq = txFreq;
    }

    public void setRxFreq(String rxFreq) {
        RxFreq = rxFreq;
    }

    public void setProtocol(String protocol) {
        Protocol = protocol;
    }

    public void setWirelessLinkRate(String wirelessLinkRate) {
        WirelessLinkRate = wirelessLinkRate;
    }
}

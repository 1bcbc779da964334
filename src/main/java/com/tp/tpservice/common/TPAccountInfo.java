/*
 * Holds account usage figures as plain fields with getters and setters: active, use_stat,
 * account_type, remain, active_time, expiration_time and total. The fields and their names match
 * MqttAccountResponse.DataBean.AccountBean one for one, so values move between the two by pairing
 * same-named accessors.
 */
package com.tp.tpservice.common;

public class TPAccountInfo {

    private int active;
    private int use_stat;
    private int account_type;
    private int remain;
    private long active_time; //时间戳
    /**
     * Stored as long like active_time, with no unit conversion here.
     */
    private long expiration_time;
    private int total;


    public int getAccount_type() {
        return account_type;
    }

    public int getActive() {
        return active;
    }

    public long getActive_time() {
        return active_time;
    }

    public long getExpiration_time() {
        return expiration_time;
    }

    public int getRemain() {
        return remain;
    }

    public int getTotal() {
        return total;
    }

    public int getUse_stat() {
        return use_stat;
    }

    public void setAccount_type(int account_type) {
        this.account_type = account_type;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setActive_time(long active_time) {
        this.active_time = active_time;
    }

    public void setExpiration_time(long expiration_time) {
        this.expiration_time = expiration_time;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUse_stat(int use_stat) {
        this.use_stat = use_stat;
    }

    /**
     * Prints every field; with no object fields it works even on an unset instance, showing zeros.
     */
    @Override
    public String toString() {
        return "TPAccountInfo{" +
                "active=" + active +
                ", use_stat=" + use_stat +
                ", account_type=" + account_type +
                ", remain=" + remain +
                ", active_time=" + active_time +
                ", expiration_time=" + expiration_time +
                ", total=" + total +
                '}';
    }
}

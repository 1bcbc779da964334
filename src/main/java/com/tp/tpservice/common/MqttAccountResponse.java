/*
 * Models an account reply in three levels: a top-level code and msg, a DataBean wrapper, and an
 * AccountBean holding active, use_stat, account_type, remain, active_time, expiration_time and
 * total. Values enter only through the setters and leave through the getters; nothing here
 * converts or checks them. AccountBean carries the same seven fields as TPAccountInfo, with
 * matching accessor names.
 */
package com.tp.tpservice.common;

public class MqttAccountResponse {

    /**
     * code and msg are kept as received; nothing here compares code with TPStateCode.
     */
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Calls data.toString() directly, so data must be set first, and DataBean in turn needs
     * account set.
     */
    @Override
    public String toString() {
        return "MqttAccountResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data.toString() +
                '}';
    }

    /**
     * Wrapper whose only content is the account object.
     */
    public static class DataBean {

        private AccountBean account;

        public AccountBean getAccount() {
            return account;
        }

        public void setAccount(AccountBean account) {
            this.account = account;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "account=" + account.toString() +
                    '}';
        }

        public static class AccountBean {

            private int active;
            private int use_stat;
            private int account_type;
            private int remain;
            private long active_time; //时间戳
            /**
             * Held as long like active_time; no unit conversion happens here.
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
             * Plain dump of primitive fields with nothing to dereference, so it works even on a
             * fresh instance, printing zeros.
             */
            @Override
            public String toString() {
                return "AccountBean{" +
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
    }
}

/*
 * Models a license reply as code and msg over a DataBean that wraps one LicenseBean with active,
 * use_stat, active_time, exp_time and the alg_arr list of strings. LicenseBean holds the same five
 * fields as TPLicenseInfo. Values are only stored and returned; nothing is parsed or checked here.
 */
package com.tp.tpservice.common;

import java.util.List;

public class MqttLicenseResponse {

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
     * Needs data, and inside it license, set before the call, since both are dereferenced through
     * toString.
     */
    @Override
    public String toString() {
        return "TPLicenseInfo{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data.toString() +
                '}';
    }

    public static class DataBean {

        private LicenseBean license;

        public LicenseBean getLicense() {
            return license;
        }

        public void setLicense(LicenseBean license) {
            this.license = license;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "license=" + license.toString() +
                    '}';
        }

        public static class LicenseBean {

            private int active;
            private int use_stat;
            private long active_time;
            private long exp_time;
            /**
             * The list reference is kept as given to setAlg_arr and handed back by getAlg_arr, so
             * changes made through either side show in both.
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
             * alg_arr is concatenated rather than dereferenced, so a null list prints as null and
             * a set one prints as the list's own text, such as [a, b].
             */
            @Override
            public String toString() {
                return "LicenseBean{" +
                        "active=" + active +
                        ", use_stat=" + use_stat +
                        ", active_time=" + active_time +
                        ", exp_time=" + exp_time +
                        ", alg_arr=" + alg_arr +
                        '}';
            }
        }
    }
}

/*
 * Plain holder for a status response: a numeric code, a message text and a list of service entries
 * nested under data.services, each with a type, times, an active flag, a charge mode, a remaining
 * amount and a use state. It has only getters and no setters here, so an instance built with new
 * holds 0 for every number and null for msg, data and services. The toString methods nest: the
 * outer one prints data, which prints its list, which prints each entry.
 */
package com.tp.tpservice.common;

import java.util.List;

/**
 * Holds code, msg and a service list nested as data.services. Each item carries the fields that
 * TPServiceInfo.Service is filled from.
 */
public class MqttServiceResponse {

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

    /**
     * Calls data.toString() directly, so it throws NullPointerException when data is null.
     */
    @Override
    public String toString() {
        // msg is wrapped in single quotes, so a null message prints as 'null'; code and the nested
        // data follow in declaration order.
        return "MqttServiceResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data.toString() +
                '}';
    }

    public static class DataBean {

        /**
         * Printed through List.toString, which calls each ServicesBean's toString; a list never
         * assigned prints as null rather than throwing.
         */
        private List<ServicesBean> services;

        public List<ServicesBean> getServices() {
            return services;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "services=" + services +
                    '}';
        }

        /**
         * exp_time, active_time and remain are long; every other field is int. Unset fields stay 0.
         */
        public static class ServicesBean {

            private int service_type;
            private long exp_time;
            private long active_time;
            private int active;
            private int charge_mode;
            private long remain;
            private int use_stat;


            public int getActive() {
                return active;
            }

            public long getActive_time() {
                return active_time;
            }

            public int getCharge_mode() {
                return charge_mode;
            }

            public long getExp_time() {
                return exp_time;
            }

            public long getRemain() {
                return remain;
            }

            public int getService_type() {
                return service_type;
            }

            public int getUse_stat() {
                return use_stat;
            }

            @Override
            public String toString() {
                // Prints all seven fields in declaration order, each as a raw number with no unit
                // or conversion, so a field never filled shows as 0.
                return "ServicesBean{" +
                        "service_type=" + service_type +
                        ", exp_time=" + exp_time +
                        ", active_time=" + active_time +
                        ", active=" + active +
                        ", charge_mode=" + charge_mode +
                        ", remain=" + remain +
                        ", use_stat=" + use_stat +
                        '}';
            }
        }
    }
}

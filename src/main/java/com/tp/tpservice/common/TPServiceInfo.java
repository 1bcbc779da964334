/*
 * Holds a result code and a list of Service entries, each with activation and service status,
 * service type, a surplus count, active and expiry times and a charge mode. The list is exposed as
 * getServices and setServices even though the field is named serviceList. Service has only getters
 * and setters.
 */
package com.tp.tpservice.common;

import java.util.List;

public class TPServiceInfo {

    private int code;
    /**
     * setServices stores the caller's list itself and getServices returns it, so edits through
     * either are shared; it stays null until set.
     */
    private List<Service> serviceList;

    public int getCode() {
        return code;
    }

    public List<Service> getServices() {
        return serviceList;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setServices(List<Service> services) {
        this.serviceList = services;
    }

    public static class Service {

        private int activeStatus;
        private int serviceStatus;
        private int serviceType;
        /**
         * surplusNum, activeTime and expireTime are long; the other Service fields are int.
         */
        private long surplusNum;
        private long activeTime;
        private long expireTime;
        private int chargeMode; //计费模式


        public int getActiveStatus() {
            return activeStatus;
        }

        public long getActiveTime() {
            return activeTime;
        }

        public int getChargeMode() {
            return chargeMode;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public int getServiceStatus() {
            return serviceStatus;
        }

        public int getServiceType() {
            return serviceType;
        }

        public long getSurplusNum() {
            return surplusNum;
        }

        public void setActiveStatus(int activeStatus) {
            this.activeStatus = activeStatus;
        }

        public void setActiveTime(long activeTime) {
            this.activeTime = activeTime;
        }

        public void setChargeMode(int chargeMode) {
            this.chargeMode = chargeMode;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public void setServiceStatus(int serviceStatus) {
            this.serviceStatus = serviceStatus;
        }

        public void setServiceType(int serviceType) {
            this.serviceType = serviceType;
        }

        public void setSurplusNum(long surplusNum) {
            this.surplusNum = surplusNum;
        }


    }
}

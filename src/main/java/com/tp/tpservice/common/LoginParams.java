/*
 * Bundles everything a login needs: user, pwd, deviceID, mountPoint, freq, coordinate, blockTime,
 * host, port, auth type and log level. Callers build it with Builder, whose defaults come from
 * TPConfig, and read it back through the getters; the deprecated no-argument constructor with
 * setters is a second route. The two routes start from different defaults, so moving code from one
 * to the other changes behavior unless every differing field is set explicitly.
 */
package com.tp.tpservice.common;

public class LoginParams {

    private String user;
    private String pwd;
    private String deviceID;
    private String mountPoint;
    private int freq;
    private int coordinate;
    private int blockTime;
    private String host;
    private int port;
    private TPAuthType authType;
    private TPLogger loggerLevel;

    /**
     * LoginParams构造函数
     *
     * @deprecated use {@link LoginParams.Builder}
     */
    @Deprecated
    public LoginParams() {
        // Defaults here differ from Builder: freq, coordinate and blockTime start at 0 instead of
        // 1, 1 and 5, authType is TP_CLOUD_CHIP_PERSONAL rather than TP_CLOUD_CHIP_TIMEACCOUNT,
        // and host, port and mountPoint stay null or 0 instead of the TPConfig values.
        freq = 0;
        coordinate = 0;
        blockTime = 0;

        authType = TPAuthType.TP_CLOUD_CHIP_PERSONAL; //默认为个人账号登录
        loggerLevel = TPLogger.TP_LOGGER_CLOSE; //默认关闭日志
    }

    /**
     * Copies each of the eleven builder fields as they stand when build runs, so changing the
     * builder afterwards leaves this instance alone.
     */
    private LoginParams(Builder builder) {
        this.user = builder.user;
        this.pwd = builder.pwd;
        this.deviceID = builder.deviceID;
        this.mountPoint = builder.mountPoint;
        this.freq = builder.freq;
        this.coordinate = builder.coordinate;
        this.blockTime = builder.blockTime;
        this.host = builder.host;
        this.port = builder.port;
        this.authType = builder.authType;
        this.loggerLevel = builder.loggerLevel;
    }

    public TPAuthType getAuthType() {
        return authType;
    }

    public int getBlockTime() {
        return blockTime;
    }

    public int getCoordinate() {
        return coordinate;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public int getFreq() {
        return freq;
    }

    public String getHost() {
        return host;
    }

    public TPLogger getLoggerLevel() {
        return loggerLevel;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public int getPort() {
        return port;
    }

    public String getPwd() {
        return pwd;
    }

    public String getUser() {
        return user;
    }

    /**
     * Setters change the instance in place, so anyone already holding it sees the new value.
     */
    public void setAuthType(TPAuthType authType) {
        this.authType = authType;
    }

    public void setBlockTime(int blockTime) {
        this.blockTime = blockTime;
    }

    public void setCoordinate(int coordinate) {
        this.coordinate = coordinate;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setLoggerLevel(TPLogger loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Lists all eleven fields as stored, pwd included; null strings print as null.
        return "LoginParams{" +
                "user='" + user + '\'' +
                ", pwd='" + pwd + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", mountPoint='" + mountPoint + '\'' +
                ", freq=" + freq +
                ", coordinate=" + coordinate +
                ", blockTime=" + blockTime +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", authType=" + authType +
                ", loggerLevel=" + loggerLevel +
                '}';
    }


    /**
     * Fluent builder: each setter stores its value and returns the same builder, so calls chain
     * and the last call for a field wins.
     */
    public static class Builder {
        //necessary
        private String user;
        private String pwd;
        private String deviceID;
        //not necessary
        private String mountPoint = TPConfig.SERVICE_DEFAULT_MOUNTPOINT;
        /**
         * Optional fields left unset keep these values: freq 1, coordinate 1, blockTime 5,
         * TPConfig's mount point, host and port, TIMEACCOUNT auth and logging closed.
         */
        private int freq = 1;
        private int coordinate = 1;
        private int blockTime = 5;
        private String host = TPConfig.SERVICE_CLOUD_ADDR;
        private int port = TPConfig.SERVICE_CLOUD_PORT;
        private TPAuthType authType = TPAuthType.TP_CLOUD_CHIP_TIMEACCOUNT;
        private TPLogger loggerLevel = TPLogger.TP_LOGGER_CLOSE;


        /**
         * Performs no checks, so user, pwd and deviceID stay null unless set; each call yields a
         * new LoginParams, so one builder can produce several.
         */
        public LoginParams build() {
            return new LoginParams(this);
        }

        public Builder setAuthType(TPAuthType authType) {
            this.authType = authType;
            return this;
        }

        public Builder setBlockTime(int blockTime) {
            this.blockTime = blockTime;
            return this;
        }

        public Builder setCoordinate(int coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder setDeviceID(String deviceID) {
            this.deviceID = deviceID;
            return this;
        }

        public Builder setFreq(int freq) {
            this.freq = freq;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setLoggerLevel(TPLogger loggerLevel) {
            this.loggerLevel = loggerLevel;
            return this;
        }

        public Builder setMountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setPwd(String pwd) {
            this.pwd = pwd;
            return this;
        }

        public Builder setUser(String user) {
            this.user = user;
            return this;
        }
    }

}

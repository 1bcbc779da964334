/*
 * Holds shared SDK settings as static fields: the version string, server addresses and ports, the
 * default mount point, the buffer size and the numeric codes for request, response and service
 * types. Many fields are public static but not final, so any code can change them at run time and
 * every reader sees the new value.
 */
package com.tp.tpservice.common;

/**
 * 配置文件
 */
public class TPConfig {
    /* SDK版本号 */
    public final static String TPSDK_VERSION = "2.3.1.android";

    public static TPLogger tpLoggerLevel = TPLogger.TP_LOGGER_CLOSE;

    public static boolean isTaskRunning = false;

    /* 域名端口配置 */
    public static final String SERVICE_CLOUD_ADDR = "rtk.service.example"; //配置云云服务网址
    public static final int SERVICE_CLOUD_PORT = 8801; //配置云云服务端口
    public static final String SERVICE_DEFAULT_MOUNTPOINT = "RTCM33GRCEJ"; //默认挂载点
    public static final String SERVICE_MQTT_ADDR = "rtk.service.example"; //mqtt服务网址
    public static final int SERVICE_MQTT_PORT = 8802; //mqtt服务端口号

    public static final String SERVICE_KEYGEN_ADDR = "rtk.service.example"; //密钥服务地址
    public static final int SERVICE_KEYGEN_PORT = 8803; //密钥服务地址端口

    public static int TP_NET_OPERATION_MAX_LIMIT = 2; //网络操作最长阻塞时间(非实时)

    /**
     * Unset, it holds 0, which equals ServiceType.TP_SERVICE_NTRIP rather than TP_SERVICE_UNKNOWN.
     */
    public static int mServiceType;

    public static class TPSize {
        /**
         * CloudCache reads this when each cache is created, 1360 × 2 = 2720 bytes, so changing it
         * affects only caches made afterwards.
         */
        public static int ARRAY_MAX_BUF = 1360;
    }

    public static class MsgType {
        public static int MSGTYPE_LOGIN = 1;
        public static int MSGTYPE_NRTK = 2;
        public static int MSGTYPE_QUERY = 3;
        public static int MSGTYPE_CONNECT_NRTK = 4;
        public static int MSGTYPE_ACTIVE_NRTK = 5;

        /**
         * MQTT codes come in pairs where the response is the request plus one: 1001/1002,
         * 1003/1004, 1015/1016.
         */
        public static int MSGTYPE_MQTT_LICENSE = 1001; //查询授权服务ID列表
        public static int MSGTYPE_MQTT_LICENSE_RESPONSE = 1002; //查询授权服务ID列表回复

        public static int MSGTYPE_MQTT_ACCOUNT = 1003; //查询用量信息
        public static int MSGTYPE_MQTT_ACCOUNT_RESPONSE = 1004; //查询用量信息回复

        public static int MSGTYPE_MQTT_SERVICE = 1015;  //查询服务列表
        public static int MSGTYPE_MQTT_SERVICE_RESPONSE = 1016;  //查询服务列表返回

        /* 增值功能 */
        public static int MSGTYPE_AUTH_REQUEST = 0xC9;  //发送authid请求
    }

    public static class CloudRespMsgType {
        /**
         * Cloud response types run from 0x65 to 0x6B, decimal 101 to 107.
         */
        public static int MSGTYPE_CONNECT_SALT = 0x65;    //发送hello之后服务器返回的随机数
        public static int MSGTYPE_NRTK_CONNECT_RESPONSE = 0x66;    //实时请求返回-connect result
        public static int MSGTYPE_RTCM = 0x67;              //实时请求返回-RTCM数据
        public static int MSGTYPE_CMCC_CHANGE = 0x68;
        public static int MSGTYPE_QUERY_SERVICE = 0x69;    //查询服务列表的返回消息

        public static int MSGTYPE_NRTK_ACTIVE_RESPONSE = 0x6A;

        public static int MSGTYPE_OUT_OF_RANGE = 0x6B;    //超出服务范围
        /* 增值功能 */
        public static int MSGTYPE_AUTH_RESPONSE = 0xDD;  //返回authid请求
    }

    public static class ServiceType {
        public static int TP_SERVICE_UNKNOWN = -1;
        public static int TP_SERVICE_NTRIP = 0;
        public static int TP_SERVICE_PRIVATE = 1;
        public static int TP_SERVICE_UNIICC = 2;
    }


}

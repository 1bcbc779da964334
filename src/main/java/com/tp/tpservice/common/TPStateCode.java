/*
 * Lists the int status codes the SDK reports, grouped as success, internal errors, account errors,
 * parameter checks, service coverage and SDK flow.
 */
package com.tp.tpservice.common;

public class TPStateCode {
    /* 信息 */
    public final static int TP_SDK_RESPONSE_SUCCESS = 200;

    /* 内部错误码 */
    public final static int TP_SDK_FUNC_INVOKE_ERROR = -1;
    /**
     * OK here is 0 while TP_SDK_RESPONSE_SUCCESS is 200, so a check must compare against the
     * constant meant for that call; -1 and 0 are the only non-positive codes.
     */
    public final static int TP_SDK_FUNC_INVOKE_OK = 0;

    /**
     * Internal errors span 6001 to 6012, while TP_AUTH_ERROR 3048 and TP_UNKNOWN_ERROR 9999 sit
     * outside that range.
     */
    public final static int TP_ASSIGN_MEMORY_ERROR = 6001;
    public final static int TP_CONNECT_ERROR = 6002;
    public final static int TP_CONSTRUCT_AUTH_ERROR = 6003;
    public final static int TP_SEND_AUTH_ERROR = 6004;
    public final static int TP_GET_RTCM_ERROR = 6005;
    public final static int TP_GGA_INVALID_ERROR = 6006;
    public final static int TP_CONSTRUCT_RTCM_REQUEST_ERROR = 6007;
    public final static int TP_SEND_GGA_ERROR = 6008;
    public final static int TP_SDK_NET_TIMEOUT = 6010;
    public final static int TP_SDK_KEY_MISCONFIG_ERROR = 6011;
    public final static int TP_SDK_KEY_DECODE_DEVICE_TIME_OUT = 6012;

    public final static int TP_AUTH_ERROR = 3048;
    public final static int TP_UNKNOWN_ERROR = 9999;

    /* 账号错误码 */
    public final static int TP_SDK_ACCOUNT_OR_PASSWORD_ERROR = 6100;
    /**
     * Account codes run consecutively from 6100 to 6106.
     */
    public final static int TP_SDK_ACCOUNT_EXPIRE = 6101;
    public final static int TP_SDK_ACCOUNT_NOT_ACTIVE = 6102;
    public final static int TP_SDK_ACCOUNT_HAS_LOGIN = 6103;
    public final static int TP_SDK_ACCOUNT_HAS_PROHIBIT = 6104;
    public final static int TP_SDK_ACCOUNT_TYPE_ERROR = 6105;
    public final static int TP_SDK_ACCOUNT_POOL_USEUP = 6106;

    /* 配置信息检查错误码 */
    public final static int TP_SDK_PARAMS_ILLEGAL = 6301;
    public final static int TP_SDK_PARAMS_FREQ_ILLEGAL = 6302;
    public final static int TP_SDK_BLOCKTIME_LESS_FREQ = 6303;
    public final static int TP_SDK_MOUNTPOINT_INVALID = 6305;

    /* 增值功能错误码 */
    public final static int TP_SDK_SERVICE_NOT_COVER = 6406;

    /* SDK流程相关错误码 */
    public final static int TP_SDK_NOT_INIT = 6501;
    /**
     * Flow codes 6501, 6504 and 6507 step by three.
     */
    public final static int TP_SDK_HAS_INIT = 6504;
    public final static int TP_SDK_LOGIN_MQTT_ERROR = 6507;
}

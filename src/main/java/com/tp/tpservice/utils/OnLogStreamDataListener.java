package com.tp.tpservice.utils;

import com.tp.tpservice.tplog.common.TPLogType;

/**
 * The byte count comes separately in len, next to data.
 */
public interface OnLogStreamDataListener {
    /**
     * 当有日志被读取到时返回
     * @param type  日志类型 {@link TPLogType}
     * @param data  日志内容
     * @param len   日志的字节长度
     */
    void onReceive(TPLogType type, byte[] data, int len);
}

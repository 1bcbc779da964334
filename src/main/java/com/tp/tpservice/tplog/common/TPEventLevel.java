/*
 * Three event severity levels, from debug through warning to error.
 */
package com.tp.tpservice.tplog.common;

/**
 * 事件等级
 */
public enum TPEventLevel {
    TPEVENT_LEVEL_DEBUG,
    TPEVENT_LEVEL_WRANING,
    TPEVENT_LEVEL_ERROR
}

/*
 * Two log levels; TP_LOGGER_CLOSE is the default in LoginParams and TPConfig.
 */
package com.tp.tpservice.common;

public enum TPLogger {
    TP_LOGGER_CLOSE,
    TP_LOGGER_LOCAL_DEBUG
}

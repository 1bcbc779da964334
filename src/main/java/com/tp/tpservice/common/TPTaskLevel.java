/*
 * Two task kinds: common, or one that always stays.
 */
package com.tp.tpservice.common;

public enum TPTaskLevel {
    TP_TASK_COMMON,           //普通任务
    TP_TASK_ALWAYS_STAY       //常驻任务
}

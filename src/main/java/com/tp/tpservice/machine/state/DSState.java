/*
 * Run states of the DS part: not yet ready, started, or stopped.
 */
package com.tp.tpservice.machine.state;

public enum DSState {
    STATE_DS_NOT_READY,//初始化
    STATE_DS_START,
    STATE_DS_STOP
}

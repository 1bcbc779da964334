/*
 * Sub-states of the main control state machine; TPTaskProcessCommon expresses its required,
 * replaceable and final states with them.
 */
package com.tp.tpservice.machine.state;

public enum MainControlState {

    //MainControlState状态机子状态
    STATE_MAIN_CONTROL_KEYGEN,
    STATE_MAIN_CONTROL_MQTT_LOGIN,
    STATE_MAIN_CONTROL_LOGIN,
    STATE_MAIN_CONTROL_RUN_DS,
    STATE_MAIN_CONTROL_QUERY,
    STATE_MAIN_CONTROL_QUERY_TCP_CONNECT

    //MainControlState状态机子状态
}

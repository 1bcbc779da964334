/*
 * Sub-states of the MQTT state machine, from not ready through fetching a login password to
 * starting the login.
 */
package com.tp.tpservice.machine.state;

public enum MqttState {
    //Mqtt状态机子状态
    STATE_MQTT_NOT_READY, //Mqtt状态机未开始
    STATE_MQTT_START,  //Mqtt状态机开始
    STATE_MQTT_GET_LOGIN_PASSWORD,
    STATE_MQTT_GET_LOGIN_PASSWORD_SUCCESS,
    STATE_MQTT_GET_LOGIN_PASSWORD_ERROR,
    STATE_MQTT_GET_START_LOGIN,
    STATE_MQTT_GET_START_LOGIN_SUCCESS

    //Mqtt状态机子状态
}

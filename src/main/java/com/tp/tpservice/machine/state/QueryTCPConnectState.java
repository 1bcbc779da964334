/*
 * States of the query TCP connection machine, from start through awaiting a salt response and then
 * the result, ending in success or error.
 */
package com.tp.tpservice.machine.state;

public enum QueryTCPConnectState {
    //QueryTCPConnect状态机子状态
    STATE_QUERY_TCP_CONNECT_NOT_READY, //状态机未开始
    STATE_QUERY_TCP_CONNECT_START,  //状态机开始
    STATE_QUERY_TCP_CONNECT_FOR_SALT_RESPONSE,
    STATE_QUERY_TCP_CONNECT_FOR_SALT_SUCCESS,
    STATE_QUERY_TCP_CONNECT_FOR_RESULT,
    STATE_QUERY_TCP_CONNECT_ERROR,
    STATE_QUERY_TCP_CONNECT_SUCCESS

    //QueryTCPConnect状态机子状态
}

/*
 * Query steps: signing the parameters, awaiting a TCP response, then ending in success or error.
 */
package com.tp.tpservice.machine.state;

public enum QueryState {
    STATE_QUERY_NOT_READY,
    STATE_QUERY_START,
    STATE_QUERY_PARAMS_SIGN,
    STATE_QUERY_PARAMS_SIGN_SUCCESS,
    STATE_QUERY_PARAMS_SIGN_ERROR,
    STATE_QUERY_BY_TCP_RESPONSE,
    STATE_QUERY_SUCCESS,
    STATE_QUERY_ERROR,
}

/*
 * Outcome a sub state machine reports back: either it failed or it finished.
 */
package com.tp.tpservice.machine.state;

//子状态机返回结果
public enum SubMachineReturn {
    SUB_STATE_ERROR,
    SUB_STATE_FINISHED
}

/*
 * Carries the settings shared by a run of the main control state machine: states that must be
 * completed, states that may stand in for others, the final state to reach, and a free-form extra
 * object. Each setter stores the given reference as it is, so the list and map stay shared with
 * the caller.
 */
package com.tp.tpservice.common;

import com.tp.tpservice.machine.state.MainControlState;

import java.util.HashMap;
import java.util.List;

//状态机公用参数
public class TPTaskProcessCommon {
    /**
     * Untyped, so a reader must cast it to whatever the caller stored; it stays null until set.
     */
    private Object expandParams;
    private List<MainControlState> necessaryStateList;//必要完成状态
    /**
     * Maps one MainControlState to another; the getter hands out this same map, so edits through
     * it change the shared settings.
     */
    private HashMap<MainControlState,MainControlState> replaceableState;//可替换状态
    private MainControlState finallyState;//进入状态机最终状态

    public Object getExpandParams() {
        return expandParams;
    }
    public MainControlState getFinallyState() {
        return finallyState;
    }
    public List<MainControlState> getNecessaryStateList() {
        return necessaryStateList;
    }
    public HashMap<MainControlState, MainControlState> getReplaceableState() {
        return replaceableState;
    }

    public void setExpandParams(Object expandParams) {
        this.expandParams = expandParams;
    }

    public void setFinallyState(MainControlState finallyState) {
        this.finallyState = finallyState;
    }

    public void setNecessaryStateList(List<MainControlState> necessaryStateList) {
        this.necessaryStateList = necessaryStateList;
    }

    public void setReplaceableState(HashMap<MainControlState, MainControlState> replaceableState) {
        this.replaceableState = replaceableState;
    }
}

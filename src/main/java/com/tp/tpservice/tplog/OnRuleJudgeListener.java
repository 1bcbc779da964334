/*
 * Receives a rule judgement: the rule id, log type, event level and error time.
 * TPRulesWrapper.registerRules passes it to each detector it creates.
 */
package com.tp.tpservice.tplog;

import com.tp.tpservice.tplog.common.TPEventLevel;
import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.tplog.common.TPRulesID;

public interface OnRuleJudgeListener {
    void onRuleJudgeResult(TPRulesID id, TPLogType type, TPEventLevel level, long errorTime);
}

/*
 * Identifiers of the two rules that report results to a listener.
 */
package com.tp.tpservice.tplog.common;

public enum TPRulesID {
    TPRULES_FREQJAM,
    TPRULES_SAT_NO_FIX
}

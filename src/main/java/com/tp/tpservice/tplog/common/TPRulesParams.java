package com.tp.tpservice.tplog.common;

/**
 * 具体规则判断参数
 */
public class TPRulesParams {

}

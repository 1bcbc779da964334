/*
 * Pairs a parameter name with a double value, both set by the constructor.
 */
package com.example.gnsslevel.InfoManage;

public class ParaByMqtt {//通过mqtt传递的参数
    public String paraName;
    public double paraValue;

    public ParaByMqtt(String paraName, double paraValue) {
        this.paraName = paraName;
        this.paraValue = paraValue;
    }
}

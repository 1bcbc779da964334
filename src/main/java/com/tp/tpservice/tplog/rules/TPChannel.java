/*
 * Signal channels, each with a fixed int code from 0 to 2, read through getChanelValue.
 */
package com.tp.tpservice.tplog.rules;

public enum TPChannel {
    L1(0),
    L2(1),
    L5(2)
    ;

    private final int chanel;

    TPChannel(int chanel){
        this.chanel = chanel;
    }

    public int getChanelValue(){
        return this.chanel;
    }

}

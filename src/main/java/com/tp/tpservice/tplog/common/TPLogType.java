/*
 * Log categories, each with a fixed int code from 0 to 2.
 */
package com.tp.tpservice.tplog.common;

public enum TPLogType {
    TPLOG_TYPE_SDK(0),
    TPLOG_TYPE_DEVICE(1),
    TPLOG_TYPE_CUSTOM(2);


    private final int value;

    TPLogType(int value) {
        this.value = value;
    }

    /**
     * Linear search over the codes; for example, 1 yields TPLOG_TYPE_DEVICE and 3 yields null.
     */
    public static TPLogType convertToTPLogType(int value){
        for(TPLogType type : TPLogType.values()){
            if(type.getTPLogTypeValue() == value)
                return type;
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException.
     */
    public static int convertToValue(TPLogType value){
        return value.getTPLogTypeValue();
    }

    private int getTPLogTypeValue(){
        return value;
    }
}

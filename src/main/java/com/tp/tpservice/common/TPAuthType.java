/*
 * Maps each auth type to a fixed int code and converts between the two.
 */
package com.tp.tpservice.common;

public enum TPAuthType {
    TP_CLOUD_CHIP_PERSONAL(1001),
    TP_CLOUD_CHIP_DEVICEID(1002),
    TP_CLOUD_CHIP_ENTERPRISE(1004),
    TP_CLOUD_CHIP_TIMEACCOUNT(1005),
    TP_CLOUD_CHIP_CC(2000),
    ;

    private final int value;

    /* 按自然顺序递增合法的值 */
    TPAuthType(int value) {
        this.value = value;
    }

    //Return TPAuthType according to the numerical value.
    public static TPAuthType convertToTPAuthType(int value) {
        // Linear scan of the five constants; a code with no match, such as 1003, returns null.
        for (TPAuthType type : TPAuthType.values()) {
            if (type.getTPAuthTypeValue() == value)
                return type;

        }
        return null;
    }

    /**
     * Dereferences its argument, so it needs a non-null type.
     */
    public static int convertToValue(TPAuthType test) {
        return test.getTPAuthTypeValue();
    }

    private int getTPAuthTypeValue() {
        return value;
    }
}

/*
 * Maps each query kind to an int code, 0 to 4, and converts both ways.
 */
package com.tp.tpservice.common;

public enum TPQuery {
    /* 按自然顺序递增合法的值 */
    GET_ACCOUND_INFO(0),
    GET_LICENSE_ALG(1),
    GET_TPSDK_VERSION(2),
    GET_DEVICE_INFO(3),
    GET_SERVICES_INFO(4),
    ;

    private final int value;

    TPQuery(int value) {
        this.value = value;
    }

    //Return TPQuery according to the numerical value.
    public static TPQuery convertToTPQuery(int value) {
        // Scans the five constants in order; any code outside 0 to 4, such as 5, returns null.
        for (TPQuery type : TPQuery.values()) {
            if (type.getTPQueryValue() == value)
                return type;

        }
        return null;
    }

    public static int convertToValue(TPQuery query) {
        return query.getTPQueryValue();
    }

    private int getTPQueryValue() {
        return value;
    }
}

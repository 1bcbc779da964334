/*
 * Maps a fee flag string, "N" or "Y", to its constant by exact, case-sensitive name match; any
 * other input, null included, yields UNKNOWN.
 */
package com.example.gnsslevel.Ntrip;

public enum FeeType {//"N": no, "Y": yes
    UNKNOWN,//0
    N,//1
    Y;//2

    public static FeeType getFeeType(String name) {
        FeeType feetype = UNKNOWN;
        for (FeeType type : FeeType.values()) {
            if (type.name().equals(name)) {
                feetype = type;
                break;
            }
        }
        return feetype;
    }
}

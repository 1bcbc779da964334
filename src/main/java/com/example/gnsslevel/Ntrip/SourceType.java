/*
 * Resolves a record type string, STR, CAS or NET, to its constant by exact name match; other
 * input, null included, gives UNKNOWN.
 */
package com.example.gnsslevel.Ntrip;

public enum SourceType {
    UNKNOWN,//0
    STR,//1
    CAS,//2
    NET;//3

    public static SourceType getSourceType(String name) {
        SourceType sourcetype = UNKNOWN;
        for (SourceType type : SourceType.values()) {
            if (type.name().equals(name)) {
                sourcetype = type;
                break;
            }
        }
        return sourcetype;
    }
}

/*
 * Maps an authentication code string to its constant, N, B or D, and falls back to UNKNOWN.
 */
package com.example.gnsslevel.Ntrip;

public enum AuthType {//"N": none, "B": basic, "D": digest
    UNKNOWN,//0
    N,//1
    B,//2
    D;//3

    /**
     * The match is exact and case-sensitive, so "b" or null gives UNKNOWN.
     */
    public static AuthType getAuthType(String name) {
        AuthType authtype = UNKNOWN;
        for (AuthType type : AuthType.values()) {
            if (type.name().equals(name)) {
                authtype = type;
                break;
            }
        }
        return authtype;
    }
}

package com.example.gnsslevel.Util;

/**
 * EventBus event carrying one line of raw receiver output.
 */
public class GNSSinfoEventMsg {
    private String message;

    public GNSSinfoEventMsg(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Holds a message type, starting at -1, and a total length, starting at 0.
 */
package com.tp.tpservice.common;

public class SimpleCloudResponse {
    public int msgType = -1;
    public int totalLen = 0;
}

/*
 * Callback that hands a byte buffer and a size to whatever processes incoming serial data.
 */
package com.example.gnsslevel.SerialPort;

public interface SerildataProcess {

    void process(byte[] buf, int size);
}

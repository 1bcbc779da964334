/*
 * Callback through which a message string is handed over for writing to a device.
 */
package com.tp.tpservice.decoder.device;

public interface TPDeviceSerialPortListener {
    void OnWriteDeviceListener(String mesage);
}

/*
 * Callback that delivers a buffer of RTCM bytes together with an integer type.
 */
package com.tp.tpservice.service;

public interface TPServiceRtcmListener {
    void OnUpdateRtcmListener(int type, byte[] buffer);
}

/*
 * Callbacks from NetworkClient's loop for received data chunks and for the failure, timeout,
 * unauthorized and missing-mountpoint outcomes.
 */
package com.example.gnsslevel.Ntrip;

public interface NetworkClientListener {
    public void onDataReceived(byte[] line);

    public void onTransactionCompleted();

    public void onTimeoutOccurred();

    public void onUnauthorized();

    public void onNoMountPoint();
}

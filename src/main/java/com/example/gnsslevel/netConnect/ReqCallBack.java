package com.example.gnsslevel.netConnect;

/**
 * Result of a RequestManager request, delivered on the main thread. On success result is the
 * response body as a String.
 */
public interface ReqCallBack<T> {
    void onReqSuccess(T result);

    void onReqFailed(String errorMsg);
}

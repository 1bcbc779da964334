/*
 * Callback with three outcomes: no result, success or failure.
 */
package com.example.gnsslevel;

public interface IgetPayResult {
    void  onPayNoResult();
    void  onPaySuccess();
    void  onPayFail();
}

/*
 * Callback delivering a URL and code pair, or signalling failure.
 */
package com.example.gnsslevel;

public interface IgetPayInfo {
    void  onGetPayInfo(String Url ,String Code);
    void  onGetPayInfoFail();
}

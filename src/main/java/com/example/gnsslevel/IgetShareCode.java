/*
 * Callback delivering a share code string or an error string.
 */
package com.example.gnsslevel;

public interface IgetShareCode {
    void onGetShareCode(String code);
    void onGetShareCodeError(String error);
}

/*
 * Callback for whether online work was obtained or none exists.
 */
package com.example.gnsslevel;

public interface IgetOnlineWork {
    void onGetOnlineWork();
    void onNoOnlineWork();
}

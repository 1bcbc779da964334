/*
 * Callback with a no-argument key event and a one-byte value event.
 */
package com.example.gnsslevel;

public interface IKeyFunc {
    void onKeyDwon();
    void onKeyValue(byte value);
}

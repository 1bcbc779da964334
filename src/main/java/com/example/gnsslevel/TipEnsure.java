/*
 * Callback with one method, onTipEnsure, taking and returning nothing.
 */
package com.example.gnsslevel;

public interface TipEnsure {
    void onTipEnsure();
}

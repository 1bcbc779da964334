/*
 * Callback that receives an array of strings for the services handled after a change.
 */
package com.tp.tpservice.service;

public interface TPServiceChangeListener {
    void OnServiceChange(String[] handeledService);
}

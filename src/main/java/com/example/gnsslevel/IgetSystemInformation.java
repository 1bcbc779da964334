/*
 * Callback delivering a list of SystemInformation items, or signalling none.
 */
package com.example.gnsslevel;

import java.util.List;

public interface IgetSystemInformation {
    void onGetSystemInformation(List<SystemInformation> systemInformations);
    void onNoSystemInformaiton();
}

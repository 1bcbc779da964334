/*
 * Callbacks for query setup and for each received query result, each carrying an error code.
 */
package com.tp.tpservice.mqtt;

import com.tp.tpservice.common.TPQuery;

public interface TPQueryListener {
    void OnQueryInit(int errorCode, String errorMessage);
    void OnQueryReceived(int errorCode,TPQuery resultType,Object extra);
}

/*
 * Pairs a TPQuery with an optional raw body and text content, both null until set.
 */
package app.query;

import com.tp.tpservice.common.TPQuery;

public class QueryRequest {

    public TPQuery query;
    public byte[] body = null;
    public String content = null;
}

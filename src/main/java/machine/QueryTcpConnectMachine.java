/*
 * Tracks the query TCP connect state, starting in STATE_QUERY_TCP_CONNECT_NOT_READY, with an
 * attempt count per state and a timeout given in seconds.
 */
package machine;

import com.tp.tpservice.machine.state.QueryTCPConnectState;

/**
 * StateSlot for the query TCP connect state
 */
public class QueryTcpConnectMachine extends StateSlot<QueryTCPConnectState> {

    public QueryTcpConnectMachine(int timeoutSeconds) {
        super(timeoutSeconds);
    }

    @Override
    public QueryTCPConnectState createInitialValue() {
        return QueryTCPConnectState.STATE_QUERY_TCP_CONNECT_NOT_READY;
    }
}

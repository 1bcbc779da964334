/*
 * A StateSlot over QueryState that starts in STATE_QUERY_NOT_READY and has the given timeout in
 * seconds.
 */
package machine;

import com.tp.tpservice.machine.state.QueryState;

public class QueryMachine extends StateSlot<QueryState> {
    public QueryMachine(int timeoutSeconds) {
        super(timeoutSeconds);
    }

    @Override
    public QueryState createInitialValue() {
        return QueryState.STATE_QUERY_NOT_READY;
    }
}

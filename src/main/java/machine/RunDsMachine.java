/*
 * A StateSlot over DSState that starts in STATE_DS_NOT_READY and has the given timeout in seconds.
 */
package machine;

import com.tp.tpservice.machine.state.DSState;

public class RunDsMachine extends StateSlot<DSState> {

    public RunDsMachine(int timeoutSeconds) {
        super(timeoutSeconds);
    }

    @Override
    public DSState createInitialValue() {
        return DSState.STATE_DS_NOT_READY;
    }
}

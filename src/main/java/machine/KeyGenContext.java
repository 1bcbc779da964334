/*
 * A StateSlot over KeyGenState that starts in STATE_KEY_GEN_NOT_READY and has the given timeout in
 * seconds.
 */
package machine;

import com.tp.tpservice.machine.state.KeyGenState;

public class KeyGenContext extends StateSlot <KeyGenState> {
    public KeyGenContext(int timeoutSeconds) {
        super(timeoutSeconds);
    }

    @Override
    public KeyGenState createInitialValue() {
        return KeyGenState.STATE_KEY_GEN_NOT_READY;
    }
}

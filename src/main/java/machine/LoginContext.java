/*
 * A StateSlot over LoginState that starts in STATE_LOGIN_NOT_READY and has the given timeout in
 * seconds.
 */
package machine;

import com.tp.tpservice.machine.state.LoginState;

public class LoginContext extends StateSlot<LoginState> {

    public LoginContext(int timeoutSeconds) {
        super(timeoutSeconds);
    }

    @Override
    public LoginState createInitialValue() {
        return LoginState.STATE_LOGIN_NOT_READY;
    }
}

/*
 * Pairs a main-control state with any value, as one TaskManager queue item.
 */
package machine;

import com.tp.tpservice.machine.state.MainControlState;

public class StateInfo {
    public MainControlState state;
    public Object value;
}

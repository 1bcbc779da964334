/*
 * A StateSlot over MqttState that starts in STATE_MQTT_NOT_READY and has the given timeout in
 * seconds.
 */
package machine;

import com.tp.tpservice.machine.state.MqttState;

public class MqttMachine extends StateSlot<MqttState> {

    public MqttMachine(int timeoutSeconds) {
        super(timeoutSeconds);
    }

    @Override
    public MqttState createInitialValue() {
        return MqttState.STATE_MQTT_NOT_READY;
    }

}

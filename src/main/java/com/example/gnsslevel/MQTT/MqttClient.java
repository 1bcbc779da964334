/*
 * Wraps a Paho MqttAndroidClient as a shared singleton for publishing text messages. Callers chain
 * the setters to fill in host, port, credentials and client id, then call connect, which builds
 * the client from those fields and starts an asynchronous connection. Connection events and
 * incoming messages are only logged.
 */
package com.example.gnsslevel.MQTT;

import android.content.Context;

import com.example.gnsslevel.Util.LogUtil;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttClient {
    private final static String TAG = "MqttClient";
    private static MqttClient instance;
    private Context context;
    private String ip;
    private int port;
    private String userName;
    private String password;
    private String clientId = "";
    private MqttAndroidClient mMqttClient;

    private MqttClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static MqttClient getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttClient.class) {
                if (instance == null) {
                    instance = new MqttClient(context);
                }
            }
        }
        return instance;
    }

    public MqttClient setServerIp(String ip) {
        this.ip = ip;
        // Returns the singleton so setters can be chained; the values take effect at the next
        // connect.
        return instance;
    }

    public MqttClient setServerPort(int port) {
        this.port = port;
        return instance;
    }

    public MqttClient setUserName(String userName) {
        this.userName = userName;
        return instance;
    }

    public MqttClient setPassword(String password) {
        this.password = password;
        return instance;
    }

    public MqttClient setClientId(String clientId) {
        this.clientId = clientId;
        return instance;
    }

    public void connect() {
        connectMQTT();
    }

    public boolean isConnected() {
        return mMqttClient != null && mMqttClient.isConnected();
    }

    /**
     * Requires connect to have been called, since mMqttClient is null until then.
     */
    public void sendMqttMsg(String topic, String msg) {
        MqttMessage message = new MqttMessage();
        message.setPayload(msg.getBytes());
        // QoS 0 is fire-and-forget with no delivery acknowledgement, and retained false stops the
        // broker keeping the message for later subscribers.
        message.setQos(0);
        message.setRetained(false);
        try {
            mMqttClient.publish(topic, message);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void connectMQTT() {

        mMqttClient = new MqttAndroidClient(context, String.format("tcp://%s:%d", ip, port), clientId);

        MqttConnectOptions options = new MqttConnectOptions();
        // Paho reconnects by itself after a lost connection, and a clean session drops broker-side
        // state between connections.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setUserName(userName);
        // password must be set beforehand because it is dereferenced here.
        options.setPassword(password.toCharArray());

        // Callbacks only log events; delivery completion is ignored.
        mMqttClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                LogUtil.i(TAG, "connectionLost: 连接断开");

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                LogUtil.i(TAG, "消息到达");
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
        try {


            // connect returns at once; success or failure arrives later in this listener, so
            // isConnected can still be false just after it returns.
            mMqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LogUtil.i(TAG, "onSuccess: 连接成功");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogUtil.i(TAG, "onFailure: 连接失败");
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}

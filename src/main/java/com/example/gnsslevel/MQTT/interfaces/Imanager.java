package com.example.gnsslevel.MQTT.interfaces;

public interface Imanager {
    /**
     * 发送消息
     * @param topic      消息主题
     * @param msg        需要发送的内容
     */
    void sendMsg(String topic,String msg);

    /**
     * 链接
     */
    void connect();

    /**
     * 断开链接
     */
    void disConnect();

    /**
     * 是否已经连接
     */
    boolean isConnected();

    void regeisterServerMsg(OnMqttAndroidConnectListener onMqttAndroidConnectListener);
    void unRegeisterServerMsg(OnMqttAndroidConnectListener onMqttAndroidConnectListener);
}

/*
 * Abstract listener: subclasses must handle received data, while the connect, disconnect and
 * failure hooks default to doing nothing.
 */
package com.example.gnsslevel.MQTT.interfaces;

public abstract class OnMqttAndroidConnectListener {

    /**
     * on receive  new  data
     */
    abstract  public void onDataReceive(String data);

    /**
     * connect func
     */
    public  void  connect(){}
    public  void  disConnect(){}
    public  void  onConnectFail(String  reason){}

}

/*
 * Holds mutable static defaults for the MQTT broker host, port and topic.
 */
package com.example.gnsslevel.MQTT;

public class Api {
    public static String IP_MQTT = "broker.example";
    public static int PORT_MQTT = 1833;
    public static String TOPIC = "mqttdemo";
}

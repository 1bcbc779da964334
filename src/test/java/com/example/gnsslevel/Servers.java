package com.example.gnsslevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.example.gnsslevel.MQTT.Api;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.servers.AppServer;
import stubs.servers.MqttBroker;

/**
 * The replacement servers for a run or a test, once per JVM on 127.0.0.1: the app server, with the JVM's
 * HTTP proxy settings pointing at it, and the MQTT broker, with Api's broker settings pointing at it. Each
 * start also gives this Robolectric application what Android would: bindService on MqttService binds a
 * created MqttService.
 */
final class Servers {
    static AppServer app;
    static MqttBroker broker;

    private Servers() {
    }

    static synchronized void start(boolean verbose) throws Exception {
        if (app == null) {
            app = new AppServer(0, Paths.get("stubs/data"), Files.createTempDirectory("app-server-uploads"));
            app.verbose = verbose;
            app.proxyHere();
            broker = new MqttBroker(0);
            Api.IP_MQTT = "127.0.0.1";
            Api.PORT_MQTT = broker.port();
            if (verbose) {
                System.out.println("app server on 127.0.0.1:" + app.port() + " (HTTP proxy), MQTT broker on 127.0.0.1:" + broker.port());
            }
        }
        Application a = RuntimeEnvironment.getApplication();
        shadowOf(a).setComponentNameAndServiceForBindService(new ComponentName(a, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
    }
}

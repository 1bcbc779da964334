/*
 * The MQTT broker for runs and tests on 127.0.0.1: the served Moquette broker (io.moquette:moquette-broker,
 * a provided dependency: on the test class path, not in the app), in memory, any client accepted. The app's
 * MqttClient reaches it through Api.IP_MQTT / Api.PORT_MQTT. Run alone (with the test class path):
 * java stubs.servers.MqttBroker [port].
 */
package stubs.servers;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

public final class MqttBroker implements Closeable {
    private final Server server = new Server();
    private final int port;

    /** Listens on 127.0.0.1:port (0: a free port). */
    public MqttBroker(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        this.port = port;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        server.startServer(new MemoryConfig(p));
    }

    public int port() {
        return port;
    }

    @Override
    public void close() {
        server.stopServer();
    }

    public static void main(String[] args) throws Exception {
        MqttBroker b = new MqttBroker(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MQTT broker on 127.0.0.1:" + b.port());
        Thread.currentThread().join();
    }
}

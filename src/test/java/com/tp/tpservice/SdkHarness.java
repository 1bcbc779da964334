package com.tp.tpservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tp.tpservice.common.LoginParams;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.servers.CorrectionServer;
import stubs.servers.NtripCaster;

/** Shared by the job tests and the example: the replacement servers on 127.0.0.1, GGA lines, waiting on the main looper. */
final class SdkHarness {
    static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));
    private static NtripCaster caster;
    private static CorrectionServer server;

    private SdkHarness() {
    }

    static synchronized NtripCaster caster() throws IOException {
        return caster != null ? caster : (caster = new NtripCaster(0, DATA, 300));
    }

    static synchronized CorrectionServer server() throws IOException {
        return server != null ? server : (server = new CorrectionServer(0, DATA));
    }

    static LoginParams params(String user, String pwd, int port) {
        return new LoginParams.Builder().setUser(user).setPwd(pwd).setDeviceID("dev1").setHost("127.0.0.1")
                .setPort(port).setMountPoint("RTCM33GRCEJ").setFreq(1).setBlockTime(2).build();
    }

    static int init(TPService sdk, LoginParams params) {
        return sdk.TPSdk_init(RuntimeEnvironment.getApplication(), params);
    }

    /** A GGA sentence with its checksum, e.g. gga("100000.00", 1, "3959.90000,N,11619.50000,E"). */
    static String gga(String utc, int quality, String position) {
        return nmea("GPGGA," + utc + "," + position + "," + quality + ",12,0.8,50.000,M,-8.000,M,,");
    }

    static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }

    static final String INSIDE = "3959.90000,N,11619.50000,E";

    /**
     * Turns the main looper (where the SDK's callbacks run) until done or timeoutMillis; every second
     * it feeds the GGA line, if one is given, as the receiver would.
     */
    static boolean waitFor(BooleanSupplier done, TPService sdk, String feed, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long nextFeed = 0;
        while (System.currentTimeMillis() < end) {
            if (feed != null && System.currentTimeMillis() >= nextFeed) {
                sdk.TPSdk_updateSerialPortData(feed.getBytes());
                nextFeed = System.currentTimeMillis() + 1000;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** TPSdk_stop, then waits for the SDK's three threads to end. */
    static void stop(TPService sdk) throws InterruptedException {
        Thread[] threads = sdk.controlThread == null ? new Thread[0]
                : new Thread[]{sdk.controlThread, sdk.controlThread.cloudThread, sdk.controlThread.deviceThread};
        sdk.TPSdk_stop();
        for (Thread t : threads) {
            t.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects what the RTCM listener gets: the bytes, and the last status code. */
    static final class Rtcm {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        volatile int code;

        void on(int type, byte[] data) {
            if (type == 0 && data != null) {
                bytes.write(data, 0, data.length);
            } else {
                code = type;
            }
        }

        boolean contains(byte[] part) {
            byte[] all = bytes.toByteArray();
            outer:
            for (int i = 0; i + part.length <= all.length; i++) {
                for (int k = 0; k < part.length; k++) {
                    if (all[i + k] != part[k]) {
                        continue outer;
                    }
                }
                return true;
            }
            return false;
        }
    }
}

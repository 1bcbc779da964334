/*
 * Runs the library once against a local correction server: login through TPService, GGA fed as a
 * receiver would, each RTCM frame printed, then a service-info query and stop. The two listeners
 * write the fields below, and SdkHarness.waitFor reads them while turning the main looper, so the
 * query goes out only after the wait for eight frames has ended.
 */
package com.tp.tpservice;

import android.app.Application;

import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.TPQuery;
import com.tp.tpservice.common.TPServiceInfo;
import com.tp.tpservice.mqtt.TPQueryListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.servers.CorrectionServer;

/**
 * The README's library example (not part of the test run; mvn -B test -Dtest=Example
 * -Dsurefire.failIfNoSpecifiedTests=false). It starts the replacement correction server on 127.0.0.1,
 * logs in through TPService, feeds GGA lines as a receiver would, prints the RTCM as it arrives, asks
 * for the service info and stops. Robolectric gives the main looper the SDK's callbacks run on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Example {
    /**
     * Counted by the RTCM listener for data deliveries only; the first waitFor ends once it
     * reaches 8.
     */
    private int frames;
    private boolean answered;

    @Test
    public void run() throws Exception {
        // Port 0 is passed here, and the port actually used is read back with server.port() for
        // the login and the printout.
        CorrectionServer server = new CorrectionServer(0, SdkHarness.DATA);
        TPService sdk = new TPService();
        LoginParams params = new LoginParams.Builder().setUser("demo").setPwd("demo123").setDeviceID("dev1")
                .setHost("127.0.0.1").setPort(server.port()).setBlockTime(2).build();
        System.out.println("init " + sdk.TPSdk_init(RuntimeEnvironment.getApplication(), params)
                + ", server 127.0.0.1:" + server.port());
        sdk.TPSdk_setRtcmListener((code, rtcm) -> {
            // A nonzero code carries a status with no frame, so it is printed and not counted.
            if (code != 0) {
                System.out.println("status " + code);
                return;
            }
            frames++;
            StringBuilder hex = new StringBuilder();
            for (byte b : rtcm) {
                hex.append(String.format("%02X", b));
            }
            // RTCM 3 message number, the 12 bits after the 3-byte header: rtcm[3]=0x43 and
            // rtcm[4]=0x50 give 0x430|0x5 = 0x435 = 1077; frames of 4 bytes or fewer print -1.
            int type = rtcm.length > 4 ? (rtcm[3] & 0xff) << 4 | (rtcm[4] & 0xff) >> 4 : -1;
            System.out.println("RTCM " + type + " (" + rtcm.length + " bytes) " + hex);
        });
        sdk.TPSdk_setQueryListener(new TPQueryListener() {
            @Override
            public void OnQueryInit(int code, String message) {
                System.out.println("query init " + code + " " + message);
            }

            @Override
            public void OnQueryReceived(int code, TPQuery type, Object extra) {
                answered = true;
                System.out.println("query " + type + " -> " + code);
                if (extra instanceof TPServiceInfo) {
                    for (TPServiceInfo.Service s : ((TPServiceInfo) extra).getServices()) {
                        System.out.println("  service " + s.getServiceType() + ": active " + s.getActiveStatus()
                                + ", expires " + s.getExpireTime() + ", remaining " + s.getSurplusNum());
                    }
                }
            }
        });
        String gga = SdkHarness.gga("100000.00", 1, SdkHarness.INSIDE);
        System.out.print("receiver GGA " + gga);
        // The GGA is resent every second during the wait; the result is not checked, so after 20 s
        // the example goes on either way.
        SdkHarness.waitFor(() -> frames >= 8, sdk, gga, 20000);
        System.out.println("query " + sdk.TPSdk_query(TPQuery.GET_SERVICES_INFO));
        SdkHarness.waitFor(() -> answered, sdk, gga, 10000);
        System.out.println("stop " + sdk.TPSdk_stop());
        server.close();
    }
}

/*
 * Checks the rules factory and the log stream against a live private session. Receiver data fed
 * through TPSdk_updateSerialPortData is echoed as device log lines, and rules registered in a
 * TPRulesWrapper fire from that data. feed waits for the echo before the next chunk, so each epoch
 * is seen in order. The lists here are filled from the SDK's callbacks while the test thread polls
 * them.
 */
package com.tp.tpservice;

import android.app.Application;

import static com.tp.tpservice.SdkHarness.INSIDE;
import static com.tp.tpservice.SdkHarness.gga;
import static com.tp.tpservice.SdkHarness.init;
import static com.tp.tpservice.SdkHarness.nmea;
import static com.tp.tpservice.SdkHarness.params;
import static com.tp.tpservice.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.callback.DataCallback;

import com.tp.tpservice.tplog.TPRulesWrapper;
import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.tplog.common.TPRulesID;
import com.tp.tpservice.tplog.rules.FreqJamDetectParams;
import com.tp.tpservice.tplog.rules.FreqJamParams;
import com.tp.tpservice.tplog.rules.SatNoFixParams;
import com.tp.tpservice.tplog.rules.TPChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules (through the JNI stand-in stubs/native/tplog.c) and the log stream, fed as a caller feeds the SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPServiceRulesTest {
    private final TPService sdk = new TPService();
    /**
     * Lines of type TPLOG_TYPE_DEVICE go here; all other log types go into sdkLines.
     */
    private final List<String> device = new CopyOnWriteArrayList<>();
    private final List<String> sdkLines = new CopyOnWriteArrayList<>();

    @After
    public void stop() throws InterruptedException {
        // Stops the SDK and joins its threads, so no session outlives the test.
        SdkHarness.stop(sdk);
    }

    /** Starts a private session so that receiver data flows, with a log stream listener. */
    private void start() throws Exception {
        assertEquals(0, init(sdk, params("demo", "demo123", SdkHarness.server().port())));
        sdk.TPSdk_registerLogStreamDataListener((type, data, len) ->
                (type == TPLogType.TPLOG_TYPE_DEVICE ? device : sdkLines).add(new String(data, 0, len)));
        // The RTCM frames are discarded; the test needs the session, not the corrections.
        assertEquals(0, sdk.TPSdk_setRtcmListener((type, data) -> { }));
    }

    /** Six GPS L1 satellites, three at cn0 and three at cn0b, then a GGA of the given time and fix quality. */
    private String epoch(String utc, int cn0, int cn0b, int quality) {
        // Two GSV sentences announcing six satellites, 01 to 03 at cn0 and 04 to 06 at cn0b; for
        // example cn0 50 and cn0b 25 leave three at or above 30.
        return nmea("GPGSV,2,1,06,01,40,083," + cn0 + ",02,17,308," + cn0 + ",03,07,344," + cn0 + ",04,22,228," + cn0b)
                + nmea("GPGSV,2,2,06,05,51,190," + cn0b + ",06,30,050," + cn0b) + gga(utc, quality, INSIDE);
    }

    private void feed(String chunk) throws InterruptedException {
        int before = device.size();
        sdk.TPSdk_updateSerialPortData(chunk.getBytes());
        // The chunk counts as processed once the SDK echoes it as a new device line; then 300 ms
        // more of looper turns let rule callbacks arrive before the next epoch.
        assertTrue(waitFor(() -> device.size() > before, sdk, null, 5000));
        waitFor(() -> false, sdk, null, 300);
    }

    @Test(timeout = 30000)
    public void rulesFireOnMatchingDataOnly() throws Exception {
        start();
        List<TPRulesID> hits = new CopyOnWriteArrayList<>();
        TPRulesWrapper rules = new TPRulesWrapper();
        FreqJamDetectParams jam = new FreqJamDetectParams();
        // L1 is held to 35 dB-Hz and L5 to 30; the fed epochs carry only GPS L1 satellites.
        jam.setFreqJamParams(Arrays.asList(new FreqJamParams(TPChannel.L1, 35, 0), new FreqJamParams(TPChannel.L5, 30, 0)));
        SatNoFixParams noFix = new SatNoFixParams();
        // No fix must last 2000 ms, with setSat(4) and setMinCN0(30) asking for four satellites at
        // 30 dB-Hz or more, before the no-fix rule fires.
        noFix.setInoFixMS(2000);
        noFix.setSat(4);
        noFix.setEphNum(4);
        noFix.setMinCN0(30);
        assertEquals(0, rules.registerRules(TPRulesID.TPRULES_FREQJAM, jam, (id, type, level, time) -> hits.add(id)));
        assertEquals(0, rules.registerRules(TPRulesID.TPRULES_SAT_NO_FIX, noFix, (id, type, level, time) -> hits.add(id)));
        // The wrapper is handed to the SDK after both registrations; each callback records only
        // its rule id, so hits shows the order of firing.
        assertEquals(0, sdk.TPSdk_configRulesFactory(rules));

        feed(epoch("100000.00", 45, 45, 1));   // strong signals, fixed: nothing
        feed(epoch("100001.00", 20, 20, 1));   // L1 under 35 dB-Hz: jamming
        assertTrue(waitFor(() -> hits.size() == 1, sdk, null, 3000));
        assertEquals(Arrays.asList(TPRulesID.TPRULES_FREQJAM), hits);
        feed(epoch("100002.00", 45, 45, 0));   // no fix starts
        feed(epoch("100003.00", 45, 45, 0));   // 1 s without fix: under inoFixMS
        feed(epoch("100004.00", 50, 25, 0));   // 2 s, but only three satellites at 30 dB-Hz or more
        assertEquals(Arrays.asList(TPRulesID.TPRULES_FREQJAM), hits);
        feed(epoch("100005.00", 45, 45, 0));   // 3 s without fix, six satellites seen: no fix
        assertTrue(waitFor(() -> hits.size() == 2, sdk, null, 3000));
        assertEquals(Arrays.asList(TPRulesID.TPRULES_FREQJAM, TPRulesID.TPRULES_SAT_NO_FIX), hits);

        SdkHarness.stop(sdk);
        // Stopping the SDK also clears the wrapper's rule table.
        assertTrue("stop closes the rules", rules.rulesByType.isEmpty());
    }

    @Test
    public void customDataReachesTheRulesWithTheCallersLength() {
        List<Integer> lengths = new CopyOnWriteArrayList<>();
        ConcurrentHashMap<TPRulesID, DataCallback> custom = new ConcurrentHashMap<>();
        custom.put(TPRulesID.TPRULES_FREQJAM, new DataCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onData(byte[] data, int length) {
                lengths.add(length);
            }

            @Override
            public void onRefresh() {
            }
        });
        TPRulesWrapper rules = new TPRulesWrapper();
        // A callback is put straight into the wrapper's table for custom data, with no session
        // started.
        rules.rulesByType.put(TPLogType.TPLOG_TYPE_CUSTOM, custom);
        assertEquals(0, sdk.TPSdk_configRulesFactory(rules));
        // The buffer holds 19 bytes but the caller passes 3, and the callback must get 3; this is
        // checked right after the call with no looper turn.
        sdk.TPSdk_sendCustomDataToSDK("abc and stale bytes".getBytes(), 3);
        assertEquals(Arrays.asList(3), lengths);
    }

    @Test(timeout = 30000)
    public void logStreamCarriesSdkAndDeviceLines() throws Exception {
        start();
        String line = gga("100000.00", 1, INSIDE);
        feed(line);
        // The device line is the exact fed sentence, CR LF included.
        assertEquals(line, device.get(device.size() - 1));
        assertEquals(6301, sdk.TPSdk_setRtcmListener(null));
        // Refusing the null listener also writes a line on the SDK's own log stream.
        assertTrue(waitFor(() -> sdkLines.stream().anyMatch(l -> l.contains("callback function is empty")), sdk, null, 3000));
    }
}

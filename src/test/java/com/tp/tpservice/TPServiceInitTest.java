/*
 * Checks TPService behaviour that needs no server: TPSdk_init's argument rules, the defaults it
 * writes back into LoginParams, the version query before and after init, refusal of calls before
 * init, and the receiver frame reader. Each test gets a fresh TPService, and the @After method
 * stops it whether or not init succeeded.
 */
package com.tp.tpservice;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.TPAuthType;
import com.tp.tpservice.common.TPLogger;
import com.tp.tpservice.common.TPQuery;
import com.tp.tpservice.mqtt.TPQueryListener;

import frame.FrameReader;
import frame.HeaderRecordParser;
import info.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library jobs that need no server: TPSdk_init's rules and defaults, the version query, calls before init, the receiver frame reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPServiceInitTest {
    private final TPService service = new TPService();

    @After
    public void stop() {
        service.TPSdk_stop();
    }

    @Test
    public void initWritesDefaultsAndRefusesASecondInit() {
        @SuppressWarnings("deprecation")
        LoginParams params = new LoginParams();
        // Nulls here show that init fills in the auth type and logger level itself, as the asserts
        // below expect.
        params.setAuthType(null);
        params.setLoggerLevel(null);
        // Init writes its defaults into the same params object, so the getters below read what it
        // chose.
        assertEquals(0, service.TPSdk_init(RuntimeEnvironment.getApplication(), params));
        assertEquals("NULL", params.getUser());
        assertEquals("NULL", params.getPwd());
        assertEquals("NULL", params.getDeviceID());
        assertEquals("RTCM33GRCEJ", params.getMountPoint());
        assertEquals("caster.service.example", params.getHost());
        assertEquals(TPAuthType.TP_CLOUD_CHIP_CC, params.getAuthType());
        assertEquals(TPLogger.TP_LOGGER_CLOSE, params.getLoggerLevel());
        assertEquals(5, params.getBlockTime());
        // A second init on a running service is refused with 6504 rather than restarting it.
        assertEquals(6504, service.TPSdk_init(RuntimeEnvironment.getApplication(), params));
    }

    @Test
    public void initRefusesNullArgumentsAndBlockTimeBelowFreq() {
        assertEquals(6301, service.TPSdk_init(null, new LoginParams.Builder().build()));
        assertEquals(6301, service.TPSdk_init(RuntimeEnvironment.getApplication(), null));
        @SuppressWarnings("deprecation")
        LoginParams params = new LoginParams();
        params.setFreq(1);
        params.setBlockTime(0);
        // Block time 0 is below freq 1, so init refuses with 6303 and starts no control thread.
        assertEquals(6303, service.TPSdk_init(RuntimeEnvironment.getApplication(), params));
        assertNull(service.controlThread);
    }

    @Test
    public void versionQueryIsAnsweredAfterInit() {
        // An array, so the anonymous listener can store the code and extra for the asserts.
        final Object[] answer = new Object[2];
        TPQueryListener listener = new TPQueryListener() {
            @Override
            public void OnQueryInit(int errorCode, String errorMessage) {
            }

            @Override
            public void OnQueryReceived(int code, TPQuery type, Object extra) {
                answer[0] = code;
                answer[1] = extra;
            }
        };
        assertEquals(6501, service.TPSdk_setQueryListener(listener));
        assertEquals(6105, service.TPSdk_query(TPQuery.GET_TPSDK_VERSION));
        // Asserted with no looper turn, so the answer is expected during TPSdk_query itself; the
        // listener set before init, whose call returned 6501, is still the one called.
        assertEquals(6105, answer[0]);
        @SuppressWarnings("deprecation")
        LoginParams params = new LoginParams();
        service.TPSdk_init(RuntimeEnvironment.getApplication(), params);
        assertEquals(0, service.TPSdk_query(TPQuery.GET_TPSDK_VERSION));
        assertEquals(0, answer[0]);
        assertEquals("2.3.1.android", answer[1]);
    }

    @Test
    public void frameWithTooFewFieldsIsNotReportedAsParsed() {
        FrameReader reader = new FrameReader();
        reader.parser = new HeaderRecordParser();
        DeviceInfo info = new DeviceInfo();
        // A VERSIONA record with only four fields gives -1 and leaves serialNumber unset.
        assertEquals(-1, reader.feed("#VERSIONA,0,1,2*00000000\r\n".getBytes(), info));
        assertNull(info.serialNumber);
        assertEquals(0, reader.feed("#VERSIONA,0,1,2,3,4,5,6,7,8,9,10,\"PN1-SN1\",\"E1\",0*00000000\r\n".getBytes(), info));
        // With the full field list the reader returns 0 and takes the serial number from the part
        // after the dash in "PN1-SN1".
        assertEquals("SN1", info.serialNumber);
    }

    @Test
    public void serialDataBeforeInitIsRefused() {
        assertEquals(6501, service.TPSdk_updateSerialPortData("$GPGGA\r\n".getBytes()));
    }
}

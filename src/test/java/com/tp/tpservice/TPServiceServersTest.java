/*
 * Runs TPService against the local NTRIP caster and correction server from SdkHarness: corrections
 * delivered, refusals with their codes, service queries, restart after stop, connect failures and
 * partial socket writes. Users whose names start with nrp go to the caster, others to the
 * correction server. The tests turn the main looper through waitFor, most while feeding a GGA line
 * each second. @After stops the SDK and joins its threads.
 */
package com.tp.tpservice;

import android.app.Application;

import static com.tp.tpservice.SdkHarness.INSIDE;
import static com.tp.tpservice.SdkHarness.gga;
import static com.tp.tpservice.SdkHarness.init;
import static com.tp.tpservice.SdkHarness.params;
import static com.tp.tpservice.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.TPQuery;
import com.tp.tpservice.common.TPServiceInfo;
import com.tp.tpservice.mqtt.TPQueryListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.SocketClient;
import stubs.servers.CorrectionServer;
import stubs.servers.NtripCaster;
import stubs.servers.RtcmFile;

/** TPService's jobs against the replacement NTRIP caster and private correction server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPServiceServersTest {
    private final TPService sdk = new TPService();
    /**
     * Gathers RTCM bytes and the last status code; a fresh one is used where a test needs a clean
     * count.
     */
    private final SdkHarness.Rtcm rtcm = new SdkHarness.Rtcm();
    /**
     * One GGA at 10:00:00 UTC, fix quality 1, at the INSIDE position, used as the feed in most
     * tests.
     */
    private final String gga = gga("100000.00", 1, INSIDE);

    @After
    public void stop() throws InterruptedException {
        SdkHarness.stop(sdk);
    }

    @Test(timeout = 30000)
    public void rtcmThroughNtripCaster() throws Exception {
        // The whole file is read, so the check below needs its bytes to arrive contiguously and in
        // order.
        byte[] sample = Files.readAllBytes(SdkHarness.DATA.resolve("sample.rtcm"));
        NtripCaster caster = SdkHarness.caster();
        assertEquals(0, init(sdk, params("nrpdemo", "demo123", caster.port())));
        assertEquals(0, sdk.TPSdk_setRtcmListener(rtcm::on));
        assertTrue(waitFor(() -> rtcm.contains(sample), sdk, gga, 10000));
        // gga ends in CR LF and is trimmed before it is looked up in what the caster recorded.
        assertTrue(waitFor(() -> caster.gga.contains(gga.trim()), sdk, gga, 5000));
    }

    @Test(timeout = 30000)
    public void rtcmThroughPrivateServerThenOutOfArea() throws Exception {
        List<byte[]> frames = RtcmFile.frames(SdkHarness.DATA.resolve("sample.rtcm"));
        // The sample file splits into four RTCM frames, each looked for on its own below.
        assertEquals(4, frames.size());
        assertEquals(0, init(sdk, params("demo", "demo123", SdkHarness.server().port())));
        assertEquals(0, sdk.TPSdk_setRtcmListener(rtcm::on));
        assertTrue(waitFor(() -> frames.stream().allMatch(rtcm::contains), sdk, gga, 10000));
        // A position in the southern and western hemispheres, away from INSIDE, so the server
        // answers with OUT_OF_AREA as a status code.
        String outside = gga("100005.00", 1, "0100.00000,S,01000.00000,W");
        assertTrue(waitFor(() -> rtcm.code == CorrectionServer.OUT_OF_AREA, sdk, outside, 5000));
    }

    @Test(timeout = 60000)
    public void refusalsKeepTheirCodes() throws Exception {
        // Each row holds a user, a password and the status code the RTCM listener must report; a
        // wrong password gives 6100 from either server.
        String[][] cases = {{"nrpdemo", "wrong", "6100"}, {"demo", "wrong", "6100"}, {"expired", "demo123", "6101"},
                {"inactive", "demo123", "6102"}};
        for (String[] c : cases) {
            int port = c[0].startsWith("nrp") ? SdkHarness.caster().port() : SdkHarness.server().port();
            assertEquals(0, init(sdk, params(c[0], c[1], port)));
            SdkHarness.Rtcm listener = new SdkHarness.Rtcm();
            sdk.TPSdk_setRtcmListener(listener::on);
            // The user name labels a failed assertion.
            assertTrue(c[0], waitFor(() -> listener.code == Integer.parseInt(c[2]), sdk, gga, 8000));
            // A refused login must deliver no RTCM bytes.
            assertEquals(0, listener.bytes.size());
            // Stopped before the next row, since another init on a running service is refused.
            SdkHarness.stop(sdk);
        }
        // the query login: its refusal reaches OnQueryInit with the server's code
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Init's result is not checked here; the refusal comes later through OnQueryInit.
        init(sdk, params("demo", "wrong", SdkHarness.server().port()));
        sdk.TPSdk_setQueryListener(new Queries(codes, null));
        sdk.TPSdk_query(TPQuery.GET_SERVICES_INFO);
        assertTrue(waitFor(() -> codes.contains(6100), sdk, null, 8000));
        // after that failed task the same session still runs the next one (the state slots are kept)
        sdk.TPSdk_setRtcmListener(rtcm::on);
        assertTrue(waitFor(() -> rtcm.code == 6100, sdk, gga, 8000));
    }

    @Test(timeout = 30000)
    public void serviceQueryAnsweredTwiceWithFreshData() throws Exception {
        Path dir = Files.createTempDirectory("stub-data");
        // The data is copied to a temp folder so services.txt can be edited without touching the
        // shared stub data.
        for (String f : new String[]{"accounts.txt", "services.txt", "area.txt", "sample.rtcm"}) {
            Files.copy(SdkHarness.DATA.resolve(f), dir.resolve(f));
        }
        // A server of its own on the copy, closed by try-with-resources.
        try (CorrectionServer own = new CorrectionServer(0, dir)) {
            List<TPServiceInfo> answers = new CopyOnWriteArrayList<>();
            assertEquals(0, init(sdk, params("demo", "demo123", own.port())));
            sdk.TPSdk_setQueryListener(new Queries(new CopyOnWriteArrayList<>(), answers));
            assertEquals(0, sdk.TPSdk_query(TPQuery.GET_SERVICES_INFO));
            assertTrue(waitFor(() -> answers.size() == 1, sdk, null, 8000));
            assertEquals(2, answers.get(0).getServices().size());
            // The first service starts with 1000 remaining.
            assertEquals(1000, answers.get(0).getServices().get(0).getSurplusNum());
            assertEquals(1893456000L, answers.get(0).getServices().get(0).getExpireTime());

            Path services = dir.resolve("services.txt");
            // The spaces around 1000 keep other numbers containing it, such as 10000, from
            // changing; the second answer must then show 999, so it reflects the file at query
            // time.
            Files.writeString(services, Files.readString(services).replace(" 1000 ", " 999 "));
            assertEquals(0, sdk.TPSdk_query(TPQuery.GET_SERVICES_INFO));
            assertTrue(waitFor(() -> answers.size() == 2, sdk, null, 8000));
            assertEquals(999, answers.get(1).getServices().get(0).getSurplusNum());
        }
    }

    @Test(timeout = 40000)
    public void stopThenInitAgain() throws Exception {
        byte[] first = RtcmFile.frames(SdkHarness.DATA.resolve("sample.rtcm")).get(0);
        // Two rounds on the same TPService show that stop leaves it ready for a fresh init.
        for (int round = 0; round < 2; round++) {
            SdkHarness.Rtcm listener = new SdkHarness.Rtcm();
            assertEquals(0, init(sdk, params("demo", "demo123", SdkHarness.server().port())));
            assertEquals(0, sdk.TPSdk_setRtcmListener(listener::on));
            assertTrue("round " + round, waitFor(() -> listener.contains(first), sdk, gga, 10000));
            SdkHarness.stop(sdk);
            // A second stop still returns 0.
            assertEquals(0, sdk.TPSdk_stop());
            // After stop, serial data is refused with a nonzero code.
            assertFalse(sdk.TPSdk_updateSerialPortData(gga.getBytes()) == 0);
        }
    }

    @Test(timeout = 30000)
    public void connectTimeoutIsReported() throws Exception {
        // a listener that never accepts: once its backlog is full, further connects stay pending
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Three non-blocking connects against a backlog of 1 leave later connects, including
            // the SDK's, unanswered.
            List<SocketChannel> backlog = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                backlog.add(SocketChannel.open());
                backlog.get(i).configureBlocking(false);
                backlog.get(i).connect(full.getLocalSocketAddress());
            }
            LoginParams params = params("demo", "demo123", full.getLocalPort());
            // Block time is lowered to 1 from the helper's 2, and the connect that never completes
            // must end in status 6002 within 20 s.
            params.setBlockTime(1);
            assertEquals(0, init(sdk, params));
            sdk.TPSdk_setRtcmListener(rtcm::on);
            assertTrue(waitFor(() -> rtcm.code == 6002, sdk, gga, 20000));
            for (SocketChannel c : backlog) {
                c.close();
            }
        }
    }

    @Test(timeout = 30000)
    public void unreachableQueryServerIsReported() throws Exception {
        // The port is bound and released at once, so nothing listens on it when the SDK connects.
        int port;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = gone.getLocalPort();
        }
        List<Integer> codes = new CopyOnWriteArrayList<>();
        assertEquals(0, init(sdk, params("demo", "demo123", port)));
        sdk.TPSdk_setQueryListener(new Queries(codes, null));
        assertEquals(0, sdk.TPSdk_query(TPQuery.GET_SERVICES_INFO));
        // The failed connect of the query login reaches OnQueryInit as 6002.
        assertTrue(waitFor(() -> codes.contains(6002), sdk, null, 15000));
    }

    @Test
    public void writeCountsEveryPartOfAPartialWrite() {
        SocketClient client = new SocketClient(1);
        client.channel = new PartialChannel();
        // PartialChannel takes at most 100 bytes a call, so 250 bytes need writes of 100, 100 and
        // 50, and write must still return 0.
        assertEquals(0, client.write(new byte[250], 250));
    }

    /** A connected channel that takes at most 100 bytes a write, as a non-blocking socket may. */
    private static final class PartialChannel extends SocketChannel {
        PartialChannel() {
            // SocketChannel's only constructor needs a SelectorProvider; the platform default is
            // used.
            super(SelectorProvider.provider());
        }

        @Override
        public int write(ByteBuffer src) {
            int n = Math.min(100, src.remaining());
            // The buffer's position is advanced by n, as a real write does, so the caller sees
            // src.remaining() shrink.
            src.position(src.position() + n);
            return n;
        }

        @Override
        public boolean isConnected() {
            // Reports a connected channel, with no connect done.
            return true;
        }

        // the rest is not used by SocketClient.write
        @Override public SocketChannel bind(SocketAddress local) { return this; }
        @Override public <T> SocketChannel setOption(SocketOption<T> name, T value) { return this; }
        @Override public <T> T getOption(SocketOption<T> name) { return null; }
        @Override public Set<SocketOption<?>> supportedOptions() { return null; }
        @Override public SocketChannel shutdownInput() { return this; }
        @Override public SocketChannel shutdownOutput() { return this; }
        @Override public Socket socket() { return null; }
        @Override public boolean isConnectionPending() { return false; }
        @Override public boolean connect(SocketAddress remote) { return true; }
        @Override public boolean finishConnect() { return true; }
        @Override public SocketAddress getRemoteAddress() { return null; }
        @Override public SocketAddress getLocalAddress() { return null; }
        @Override public int read(ByteBuffer dst) { return 0; }
        @Override public long read(ByteBuffer[] dsts, int offset, int length) { return 0; }
        @Override public long write(ByteBuffer[] srcs, int offset, int length) { return 0; }
        @Override protected void implCloseSelectableChannel() { }
        @Override protected void implConfigureBlocking(boolean block) { }
    }

    /** Query listener: init codes into codes, service answers into answers. */
    private static final class Queries implements TPQueryListener {
        private final List<Integer> codes;
        /**
         * May be null when a test wants only init codes.
         */
        private final List<TPServiceInfo> answers;

        Queries(List<Integer> codes, List<TPServiceInfo> answers) {
            this.codes = codes;
            this.answers = answers;
        }

        @Override
        public void OnQueryInit(int errorCode, String errorMessage) {
            codes.add(errorCode);
        }

        @Override
        public void OnQueryReceived(int code, TPQuery type, Object extra) {
            // Only successful service answers are kept; other queries and error codes are dropped.
            if (code == 0 && type == TPQuery.GET_SERVICES_INFO && answers != null) {
                answers.add((TPServiceInfo) extra);
            }
        }
    }
}

/*
 * Robolectric tests for the parameter screens, opened and driven through the Screens helpers. The
 * screens are guidance parameters and radio setup in PioltParaActivity, receiver output and baud
 * settings in GNSSInfoActivity, tilt calibration in TitleCaliActivity, valve tests in
 * ValvTestActivity, and UpdateManager downloads from a local HttpServer. Results are checked in
 * the globals of SysPara, WorkActivity and GnssLevelPara, in saved preferences, in shown text and
 * tips, and in what the simulated receiver, controller and radio have received. @Before puts every
 * global the tests read into a known state, and @After quiets the devices. Tests that need device
 * traffic call run() before opening a screen, and tick advances a screen's timer by the given
 * seconds.
 */
package com.example.gnsslevel;

import static com.example.gnsslevel.Screens.at;
import static com.example.gnsslevel.Screens.click;
import static com.example.gnsslevel.Screens.dialog;
import static com.example.gnsslevel.Screens.idle;
import static com.example.gnsslevel.Screens.open;
import static com.example.gnsslevel.Screens.password;
import static com.example.gnsslevel.Screens.prefs;
import static com.example.gnsslevel.Screens.press;
import static com.example.gnsslevel.Screens.run;
import static com.example.gnsslevel.Screens.select;
import static com.example.gnsslevel.Screens.started;
import static com.example.gnsslevel.Screens.str;
import static com.example.gnsslevel.Screens.text;
import static com.example.gnsslevel.Screens.tick;
import static com.example.gnsslevel.Screens.tip;
import static com.example.gnsslevel.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.gnsslevel.Activity.GNSSInfoActivity;
import com.example.gnsslevel.Activity.PioltParaActivity;
import com.example.gnsslevel.Activity.TitleCaliActivity;
import com.example.gnsslevel.Activity.ValvTestActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.Update.UpdateManager;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Guidance parameters and radio, the receiver settings, tilt calibration and the valve tests. */
@RunWith(RobolectricTestRunner.class)
public class LevelScreensTest {
    @Before
    public void reset() {
        // Real spinners are switched on for this class and off again in the @After hook.
        Screens.realSpinners(true);
        // Every global that a test here reads or sets is reset, so a result does not depend on
        // what an earlier test or screen left.
        SysPara.gBaseDis = 0;
        SysPara.gIsBackToABLine = false;
        SysPara.gGNSSSource = 0;
        SysPara.gHeightOffGaoIsPlus = false;
        SysPara.gHeightOffColor = 0;
        SysPara.gHeightOffSize = 0;
        SysPara.gHasInnaRadio = false;
        SysPara.gHasTitle = true;
        SysPara.gHasTitleControl = false;
        SysPara.gTitleZero = SysPara.gTitleLeft = SysPara.gTitleRight = 0;
        GnssLevelPara.gValvOrientionIsForward = true;
        WorkActivity.gControllerMainVersion = 0;
        WorkActivity.gShouldSendSysParaToServer = false;
        WorkActivity.gRadioFreq = 0;
        WorkActivity.gRadioProtocol = 0;
        WorkActivity.gSetRadioResult = 0;
        WorkActivity.gShouldSetRadioFreq = WorkActivity.gShouldSetRadioProtocol = WorkActivity.gShouldReadRadioPara = false;
        WorkActivity.gShouldReadInnaRadioPara = WorkActivity.gQueryInnaRadioParaDown = false;
        WorkActivity.gTitleIsOk = false;
        WorkActivity.gTestValv = false;
        WorkActivity.gTestOff = 0;
    }

    @After
    public void silence() throws Exception {
        // Leaving a parameter screen sets this flag, and it is cleared so no upload follows in a
        // later test.
        WorkActivity.gShouldSendSysParaToServer = false;   // the upload is ServerSideTest's job
        Screens.realSpinners(false);
        Devices.silence();
    }

    /** The app runs and the controller stand-in has told its identity (version 3.1, with radio). */
    private static void runWithController() throws Exception {
        // Cleared so the version has to be read afresh from the controller's identity before the
        // wait below can pass.
        WorkActivity.gControllerVersion = null;
        run();
        assertTrue(Devices.await(() -> WorkActivity.gControllerMainVersion == 3.1f, 5000));
    }

    /** The receiver stand-in's commands since the screen opened, its own version query left out. */
    private static boolean receiverGot(String... commands) throws Exception {
        // Compares the whole list, so the commands must arrive in exactly this order and count,
        // with nothing else besides versiona queries. Returns false once 3 s pass without a match.
        return Devices.await(() -> {
            List<String> got = new ArrayList<>(Devices.receiver().commands);
            // The screen sends its own versiona query, whose timing varies, so those entries are
            // left out of the comparison.
            got.removeIf(c -> c.startsWith("versiona"));
            return got.equals(Arrays.asList(commands));
        }, 3000);
    }

    private static Object receiverPort() throws Exception {
        // The receiver port lives in a private static of WorkDevices. Tests compare the object
        // before and after a change to see whether the port was opened again.
        Field port = Class.forName("com.example.gnsslevel.Activity.WorkDevices").getDeclaredField("gReceiverPort");
        port.setAccessible(true);
        return port.get(null);
    }

    @Test
    public void baseDistanceIsTypedInCentimetres() throws Exception {
        PioltParaActivity a = open(PioltParaActivity.class);
        // The field is in centimetres: 150 is stored as 1.5 in gBaseDis, while the preference
        // keeps the typed value, 150.
        type(a, R.id.et_baseDis, "150");
        click(a, "btPioltParaBackClick");
        assertEquals(1.5f, SysPara.gBaseDis, 1e-6);
        assertEquals(150f, prefs().getFloat("baseDis", 0), 1e-6);
        assertTrue(WorkActivity.gShouldSendSysParaToServer);
        assertTrue(a.isFinishing());
    }

    @Test
    public void lightBarDirectionIsSetAndSaved() throws Exception {
        PioltParaActivity a = open(PioltParaActivity.class);
        press(a, R.id.rb_backABLine);
        assertTrue(SysPara.gIsBackToABLine);
        click(a, "btPioltParaBackClick");
        assertTrue(prefs().getBoolean("isBackToABLine", false));
    }

    @Test
    public void gnssSourceIsSavedAndApplied() throws Exception {
        PioltParaActivity a = open(PioltParaActivity.class);
        press(a, R.id.rb_intra);
        click(a, "btPioltParaBackClick");
        assertEquals(1, prefs().getInt("gnssSource", 0));
        assertEquals(1, SysPara.gGNSSSource);
        // Opening the screen again shows the saved source as checked.
        assertTrue(((RadioButton) open(PioltParaActivity.class).findViewById(R.id.rb_intra)).isChecked());
    }

    @Test
    public void heightOffsetLookIsChosenAndSaved() throws Exception {
        PioltParaActivity a = open(PioltParaActivity.class);
        press(a, R.id.rb_gaoIsplus);
        select(a, R.id.sp_offColor, 2);
        select(a, R.id.sp_offSize, 3);
        click(a, "btPioltParaBackClick");
        assertTrue(SysPara.gHeightOffGaoIsPlus);
        assertEquals(2, SysPara.gHeightOffColor);
        assertEquals(3, SysPara.gHeightOffSize);
        assertTrue(prefs().getBoolean("heightOffGaoIsPlus", false));
        assertEquals(2, prefs().getInt("heightOffColor", 0));
        assertEquals(3, prefs().getInt("heightOffSize", 0));
    }

    @Test
    public void controllerRadioFrequencyIsSetAndReadBack() throws Exception {
        runWithController();
        PioltParaActivity a = open(PioltParaActivity.class);
        // Starts the screen's timer before anything is sent.
        tick(a, 0);
        type(a, R.id.et_radioFreq, "438.125");
        click(a, "btSendRadioFreqClicked");
        click(a, "btPioltParaBackClick");
        // Right after the frequency is sent, the back button does not close the screen.
        assertFalse(a.isFinishing());
        assertTrue(Devices.await(() -> WorkActivity.gSetRadioResult == 1, 3000));
        // The controller got the new frequency in a 0x202 frame.
        assertArrayEquals(new byte[]{0x00, 0x42, (byte) 0xDA, 0x42}, Devices.controller().last(0x202));
        // The last 0x204 frame is kept by reference. A new array in its place shows that a fresh
        // read-back frame arrived after the success.
        byte[] read = Devices.controller().last(0x204);
        tick(a, 1);
        assertEquals("频点设置成功!", tip());
        assertTrue(Devices.await(() -> Devices.controller().last(0x204) != read, 3000));
    }

    @Test
    public void controllerRadioProtocolIsSetAndReadBack() throws Exception {
        runWithController();
        PioltParaActivity a = open(PioltParaActivity.class);
        tick(a, 0);
        select(a, R.id.sp_radioProtocol, 9);
        click(a, "btSendRadioProtocolClicked");
        assertTrue(Devices.await(() -> WorkActivity.gSetRadioResult == 1, 3000));
        assertArrayEquals(new byte[]{9}, Devices.controller().last(0x203));
        tick(a, 1);
        assertEquals("协议设置成功!", tip());

        // read back through the controller: the full list, no inner-radio offsets
        select(a, R.id.sp_radioProtocol, 0);
        click(a, "btReadRadioParaClicked");
        assertTrue(Devices.await(() -> WorkActivity.gQueryInnaRadioParaDown, 3000));
        tick(a, 1);
        assertEquals(9, ((Spinner) a.findViewById(R.id.sp_radioProtocol)).getSelectedItemPosition());
    }

    @Test
    public void innerRadioIsSetInOneSequence() throws Exception {
        SysPara.gHasInnaRadio = true;
        run();
        PioltParaActivity a = open(PioltParaActivity.class);
        tick(a, 0);
        // Commands from startup are cleared, so the check below sees only the one set sequence.
        Devices.radio().commands.clear();
        type(a, R.id.et_radioFreq, "440.5");
        select(a, R.id.sp_radioProtocol, 2);
        click(a, "btSendRadioParaClicked");
        tick(a, 7);
        // Command mode, frequency, protocol, air rate, save and back online, all from one button
        // press. The 7 s tick gives the sequence time to run.
        List<String> sent = Arrays.asList("+++", "AT+FREQ=440.5", "AT+PROTOCOL=2", "AT+RATE=19200", "AT&W", "ATO");
        assertTrue(Devices.await(() -> Devices.radio().commands.equals(sent), 3000));
        assertEquals(19200, WorkActivity.gRadioAirBaud);
        assertEquals(str(R.string.set_success), tip());
    }

    @Test
    public void innerRadioParametersAreRead() throws Exception {
        SysPara.gHasInnaRadio = true;
        run();
        PioltParaActivity a = open(PioltParaActivity.class);
        tick(a, 0);
        click(a, "btReadRadioParaClicked");
        assertTrue(Devices.await(() -> WorkActivity.gQueryInnaRadioParaDown, 3000));
        assertTrue(Devices.radio().commands.contains("AT+PARA?"));
        tick(a, 1);
        assertTrue(WorkActivity.gRadioFreq > 400);
        // The field shows the read frequency with four decimals. The English locale makes the
        // separator a dot, whatever the JVM's default locale.
        assertEquals(String.format(java.util.Locale.ENGLISH, "%.4f", WorkActivity.gRadioFreq), text(a, R.id.et_radioFreq));
        assertFalse(WorkActivity.gShouldReadInnaRadioPara);
    }

    @Test
    public void emptyBaseDistanceOrFrequencyIsRefused() throws Exception {
        SysPara.gHasInnaRadio = false;
        // The controller version is set as if the controller had reported 3.1, without starting
        // the app or devices.
        WorkActivity.gControllerMainVersion = 3.1f;
        PioltParaActivity a = open(PioltParaActivity.class);
        // An empty frequency gives the incorrect_num tip and sets no send flag. An empty base
        // distance gives the same tip and keeps the screen open.
        type(a, R.id.et_radioFreq, "");
        click(a, "btSendRadioFreqClicked");
        assertEquals(str(R.string.incorrect_num), tip());
        assertFalse(WorkActivity.gShouldSetRadioFreq);
        type(a, R.id.et_baseDis, "");
        click(a, "btPioltParaBackClick");
        assertEquals(str(R.string.incorrect_num), tip());
        assertFalse(a.isFinishing());
    }

    @Test
    public void receiverSettingsOpenOnlyWithThePassword() throws Exception {
        PioltParaActivity a = open(PioltParaActivity.class);
        click(a, "btnGnssSetClicked");
        password("1234");
        assertEquals(str(R.string.password_error), tip());
        // With the wrong password, no activity is started.
        assertNull(started(a));
        click(a, "btnGnssSetClicked");
        password("PASSWORD_PLACEHOLDER");
        assertEquals(GNSSInfoActivity.class.getName(), started(a));
    }

    @Test
    public void outputRatesAreSentToTheReceiver() throws Exception {
        run();
        at(0, 0, 10, 4);
        // The receiver must be sending GGA and RMC at measured rates first, because the spinners
        // are preset from those rates.
        assertTrue(Devices.await(() -> WorkActivity.gGNSSSentenceRate[0] > 0 && WorkActivity.gGNSSSentenceRate[3] > 0, 3000));
        GNSSInfoActivity a = open(GNSSInfoActivity.class);
        Devices.receiver().commands.clear();
        select(a, R.id.sp_gpgga, 0);
        // the measured rate preselects its entry; pick another one, as a change
        int rmc = ((Spinner) a.findViewById(R.id.sp_gprmc)).getSelectedItemPosition() == 3 ? 2 : 3;
        select(a, R.id.sp_gprmc, rmc);
        // Each change is sent and then saved: unlog for entry 0, log with a rate for the others.
        assertTrue(receiverGot("unlog com1 gpgga", "saveconfig", "log com1 gprmc ontime " + (rmc == 3 ? "0.2" : "0.5"), "saveconfig"));
    }

    @Test
    public void aMeasuredRateOutsideThePresetsCanBeChosen() throws Exception {
        run();
        at(0, 0, 10, 4);
        Devices.silence();      // the rates stay as measured last
        // A measured 20 matches none of the five presets, so the spinner gets a sixth entry at
        // index 5.
        WorkActivity.gGNSSSentenceRate[1] = 20;     // GPVTG: a sixth entry after the five presets
        GNSSInfoActivity a = open(GNSSInfoActivity.class);
        // Selecting 1 first makes the later choice of 5 a real change.
        select(a, R.id.sp_gpvtg, 1);
        select(a, R.id.sp_gpvtg, 5);    // back to the measured rate
        assertEquals("GPVTG输出频率" + str(R.string.set_success), tip());
    }

    @Test
    public void localBaudChangeReopensTheReceiverPort() throws Exception {
        run();
        at(0, 0, 10, 4);
        GNSSInfoActivity a = open(GNSSInfoActivity.class);
        Object before = receiverPort();
        // Entry 0 sets the local baud to 9600. The port object is replaced, and the data list
        // fills again, which shows the new port reads.
        select(a, R.id.sp_comBaud, 0);
        assertTrue(tip().contains("9600"));
        assertTrue(receiverPort() != before);
        assertTrue(Devices.await(() -> ((ListView) a.findViewById(R.id.lv_gnssData)).getAdapter().getCount() > 0, 3000));
    }

    @Test
    public void rawReceiverStreamIsShown() throws Exception {
        run();
        at(0, 0, 10, 4);
        GNSSInfoActivity a = open(GNSSInfoActivity.class);
        ListView list = a.findViewById(R.id.lv_gnssData);
        assertTrue(Devices.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4, 3000));
        assertTrue(Devices.await(() -> ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list))
                .getText().toString().startsWith("$GP"), 3000));
    }

    @Test
    public void receiverResetIsSentAndSavedOnLeaving() throws Exception {
        run();
        GNSSInfoActivity a = open(GNSSInfoActivity.class);
        Devices.receiver().commands.clear();
        Object before = receiverPort();
        click(a, "btResetReceiverClicked");
        // The reset command makes the screen open the receiver port again, and leaving with save
        // adds saveconfig.
        assertTrue(receiverGot("com com1 115200"));
        assertTrue(receiverPort() != before);
        click(a, "btGnssSetSaveAndBackClick");
        assertTrue(receiverGot("com com1 115200", "saveconfig"));
    }

    /** The controller stand-in's status now reports this tilt. */
    private static void tilt(float degrees) throws Exception {
        // Hundredths of a degree go into bytes 3 and 4, high byte first. For example, -2.5 gives v
        // = -250, sent as 0xFF then 6.
        int v = Math.round(degrees * 100);
        Devices.controller().status = new byte[]{0x04, (byte) 0xEC, 35, (byte) (v >> 8), (byte) v, 1};
        // The wait ends only once the screen side has read this exact value, so the button pressed
        // next takes it.
        assertTrue(Devices.await(() -> WorkActivity.gTitleIsOk && WorkActivity.gOrigenTitleValue == v / 100f, 3000));
    }

    @Test
    public void tiltIsCapturedFromTheControllerAndSaved() throws Exception {
        run();
        TitleCaliActivity a = open(TitleCaliActivity.class);
        float[] tilts = {0.4f, 3.5f, -2.5f};
        String[] buttons = {"btTitleCaliEnsureClicked", "btTitleRightClicked", "btTitleLeftClicked"};
        for (int i = 0; i < 3; i++) {
            tilt(tilts[i]);
            click(a, buttons[i]);
        }
        tick(a, 1);
        // The shown value matches the last tilt, -2.5, less the zero, 0.4.
        assertTrue(text(a, R.id.tv_titleValue).endsWith("-2.9°"));
        click(a, "btEnableTiltControlClicked");
        click(a, "btTitleCaliSaveAndBackClick");
        assertEquals(0.4f, prefs().getFloat("titleZero", 0), 1e-6);
        assertEquals(3.5f, prefs().getFloat("titleRight", 0), 1e-6);
        assertEquals(-2.5f, prefs().getFloat("titleLeft", 0), 1e-6);
        assertTrue(prefs().getBoolean("hasTitleControl", false));
        assertTrue(prefs().getBoolean("hasTitle", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void tiltSaveIsRefusedWithoutLeftAndRight() throws Exception {
        run();
        tilt(0.5f);
        TitleCaliActivity a = open(TitleCaliActivity.class);
        click(a, "btTitleCaliSaveAndBackClick");
        assertEquals(str(R.string.left_right_tilt_error), tip());
        // With only the zero captured, the save is refused and no tilt preference is written.
        assertFalse(prefs().contains("titleZero"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void orientationTestFlipsTwiceAndGivesUpWhenTheHeightDoesNotMove() throws Exception {
        run();
        ValvTestActivity a = open(ValvTestActivity.class);
        tick(a, 0);
        // A fixed position (status 4) at a height that never changes during the test.
        at(0, 0, 10, 4);
        click(a, "btEnsureValvOrienClicked");
        assertTrue(WorkActivity.gTestValv);
        assertEquals(1, WorkActivity.gTestOff);
        // Each 30 s without the height moving flips the valve orientation. After the second flip
        // the orientation is back where it started, and the test gives up with valv_test_fail.
        tick(a, 30);
        assertFalse(GnssLevelPara.gValvOrientionIsForward);
        tick(a, 30);
        assertTrue(GnssLevelPara.gValvOrientionIsForward);
        assertFalse(WorkActivity.gTestValv);
        assertEquals(str(R.string.valv_test_fail), tip());
        // a new run counts its own flips
        click(a, "btEnsureValvOrienClicked");
        tick(a, 30);
        assertFalse(GnssLevelPara.gValvOrientionIsForward);
        assertTrue(WorkActivity.gTestValv);
    }

    @Test
    public void pressureCheckFindsAValveThatHoldsItsHeight() throws Exception {
        run();
        ValvTestActivity a = open(ValvTestActivity.class);
        tick(a, 0);
        at(0, 0, 10, 4);
        click(a, "btCheckValvClicked");
        // The pressure check uses -1 as its offset, where the orientation test uses 1.
        assertEquals(-1, WorkActivity.gTestOff);
        // After 60 s the valves stop driving, then 30 minutes at the same height report
        // valv_test_valv_ok.
        tick(a, 60);
        assertFalse(WorkActivity.gTestValv);
        tick(a, 30 * 60);
        assertEquals(str(R.string.valv_test_valv_ok), tip());
    }

    @Test
    public void pressureCheckRunAgainAveragesOnlyItsOwnHeights() throws Exception {
        run();
        ValvTestActivity a = open(ValvTestActivity.class);
        tick(a, 0);
        at(0, 0, 10, 4);
        click(a, "btCheckValvClicked");
        tick(a, 180);
        // Status 5 is not a fix, and it stops the first run after 180 s.
        at(0, 0, 10, 5);
        tick(a, 1);
        // The second run sees only 12, so it passes. If the first run's heights of 10 were
        // averaged in, the height would appear to move.
        at(0, 0, 12, 4);
        click(a, "btCheckValvClicked");
        tick(a, 60 + 30 * 60);
        assertEquals(str(R.string.valv_test_valv_ok), tip());
    }

    @Test
    public void radioAndValveScreensStopTheirTimersWhenClosed() throws Exception {
        SysPara.gHasInnaRadio = true;
        // A destroyed valve screen must also be unregistered from EventBus.
        Screens.closingEndsTimers(PioltParaActivity.class, ValvTestActivity.class, GNSSInfoActivity.class);
        ActivityController<ValvTestActivity> c = Robolectric.buildActivity(ValvTestActivity.class).setup();
        c.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(c.get()));
    }

    @Test
    public void valveTestsStopWithoutFix() throws Exception {
        run();
        ValvTestActivity a = open(ValvTestActivity.class);
        tick(a, 0);
        // Status 5 is shown as float, so the orientation test stops within a second and asks to
        // wait for a fix.
        at(0, 0, 10, 5);
        click(a, "btEnsureValvOrienClicked");
        tick(a, 1);
        assertFalse(WorkActivity.gTestValv);
        assertEquals(str(R.string.gnss_not_fix_wait), tip());
        assertEquals(str(R.string.gnss_float), text(a, R.id.tv_valvTestGnssStatus));
    }

    /** The receiver settings' UpdateManager downloads the board loader from server at once; saved gets what it hands on. */
    private static UpdateManager loaderDownload(HttpServer server, List<String> saved) {
        // The callback records each path that the download hands on. With isNew false, a hex
        // application and auto-download set, checkUpdateInfo starts the loader download at once.
        UpdateManager m = new UpdateManager(open(GNSSInfoActivity.class), (path, status) -> saved.add(path));
        UpdateManager.apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/loader.pkg";
        UpdateManager.isNew = false;
        UpdateManager.gAPPIsHex = true;
        UpdateManager.gAutoDown = true;
        m.checkUpdateInfo();
        return m;
    }

    @Test(timeout = 20000)
    public void boardLoaderDownloadLeavesLaterDownloadsAlone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Three bytes with a matching length header.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("bin".getBytes());
            ex.close();
        });
        server.start();
        try {
            List<String> saved = new ArrayList<>();
            UpdateManager m = loaderDownload(server, saved);
            // This loop has no limit of its own; the 20 s test timeout bounds it.
            while (saved.isEmpty()) {
                Thread.sleep(20);
                idle();
            }
            assertTrue(saved.get(0).endsWith("/loader.bin"));
            // A second check after the loader download shows the newest-version tip instead of
            // starting another download.
            m.checkUpdateInfo();
            assertEquals(str(R.string.cur_is_newest_version), tip());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadCancelledInItsDialogIsNotHandedOn() throws Exception {
        List<String> saved = new ArrayList<>();
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The headers go out first, so the download has started before cancel is pressed.
            ex.sendResponseHeaders(200, 3);
            try {
                cancelled.await();      // the file's bytes come after the cancel
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            ex.getResponseBody().write("bin".getBytes());
            ex.close();
        });
        server.start();
        try {
            UpdateManager m = loaderDownload(server, saved);
            dialog().findViewById(R.id.tv_download_cancel).performClick();
            cancelled.countDown();
            ((Thread) ReflectionHelpers.getField(m, "downLoadThread")).join(10000);
            idle();
            assertTrue(saved.isEmpty());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Drives the main screen end to end under Robolectric, opened through the package's launch intent.
 * Each test starts the devices through launch(), then plays NMEA epochs or sets controller frames,
 * and polls with Devices.await until static fields on WorkActivity, GnssLevelPara and SysPara, or
 * the screen's views, reach the expected values. These globals carry over between tests, so each
 * test sets every one it relies on before playing data. Expected plane coordinates come from
 * GNSSUtil.gauss applied to the same latitude and longitude the epochs carry.
 */
package com.example.gnsslevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.gnsslevel.Activity.FieldActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.Activity.WorkLevel;
import com.example.gnsslevel.Database.ABLineWork;
import com.example.gnsslevel.Database.DBManager;
import com.example.gnsslevel.RestartAPP.killSelfService;
import com.example.gnsslevel.Update.UpdateGNSSBoard;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The main screen as the launcher opens it, fed by the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // one epoch at 39.975 N 116.4 E
    private static String epoch(int quality, double height) {
        // Fix quality fills the seventh GGA field and height the tenth. Locale.ENGLISH keeps the
        // decimal point a dot on any default locale. 3958.5 minutes is 39 degrees 58.5 minutes,
        // which is 39.975; 11624.0 is 116 degrees 24 minutes, which is 116.4.
        return String.format(Locale.ENGLISH, "$GPGGA,020000.00,3958.5000000,N,11624.0000000,E,%d,18,0.7,%.3f,M,-8.0,M,1.0,0001*00\n"
                + "$GPRMC,020000.00,A,3958.5000000,N,11624.0000000,E,0.0,90.0,171226,,,D*00", quality, height);
    }

    /**
     * Returns the controller rather than the activity, so tests can drive pause() and resume()
     * later.
     */
    private static ActivityController<WorkActivity> launch() throws Exception {
        // Called before the activity is built, so the devices are in place when setup() runs the
        // screen's create and resume steps.
        Devices.start(null);
        Context c = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the launcher activity the manifest declares, so the
        // screen opens as a user would open it.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        return Robolectric.buildActivity(WorkActivity.class, launch).setup();
    }

    @After
    public void silence() throws Exception {
        // Runs after every test, pass or fail, so one test's playback does not carry into the
        // next.
        Devices.silence();
    }

    private static String text(WorkActivity work, int id) {
        return ((TextView) work.findViewById(id)).getText().toString();
    }

    public static class Catcher {
        /**
         * Volatile because EventBus delivers on the posting thread, while the test reads the field
         * from the polling thread.
         */
        volatile LocationInfo loc;

        @Subscribe
        public void on(LocationInfo l) {
            loc = l;
        }
    }

    @Test
    public void fixedPositionGivesFixStatusAndGaussPosition() throws Exception {
        WorkActivity work = launch().get();
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        Devices.play(epoch(4, 45.0), 100);
        // GGA quality 4 is an RTK fixed solution. The wait needs both a posted position and the
        // fixed status text before the asserts run.
        assertTrue(Devices.await(() -> catcher.loc != null && text(work, R.id.tv_gnssStatus).equals(work.getString(R.string.gnss_fix)), 5000));
        assertTrue(WorkActivity.gGNSSFixed);
        // The screen's x and y must match this conversion of the epoch's 116.4 E and 39.975 N to
        // within 1e-6.
        double[] xy = GNSSUtil.gauss(116.4, 39.975, true);
        assertEquals(xy[0], catcher.loc.getX(), 1e-6);
        assertEquals(xy[1], catcher.loc.getY(), 1e-6);
        EventBus.getDefault().unregister(catcher);

        // a fresh port after a baud change still reads; commands reach the board, its version comes back
        WorkActivity.resetSerialPort(9600);
        // Quality 5 is an RTK float solution. After the reset to 9600 the status must turn to
        // float and gGNSSFixed must clear.
        Devices.play(epoch(5, 45.0), 100);
        assertTrue(Devices.await(() -> text(work, R.id.tv_gnssStatus).equals(work.getString(R.string.gnss_float)), 5000));
        assertTrue(!WorkActivity.gGNSSFixed);
        // The flag is raised before the command is sent. The wait then expects gGnssBoardVersion
        // to hold the model named in the board's reply.
        UpdateGNSSBoard.gGetBoardVersion = true;
        WorkActivity.serialPortSendData("versiona\r\n".getBytes());
        assertTrue(Devices.await(() -> UpdateGNSSBoard.gGnssBoardVersion.contains("UM482"), 5000));
    }

    @Test
    public void planeAndHeightGiveDeviationAndValveFrame() throws Exception {
        WorkActivity work = launch().get();
        double[] xy = GNSSUtil.gauss(116.4, 39.975, true);
        GnssLevelPara.gFlatA = 0.01;
        GnssLevelPara.gFlatB = -0.02;
        // C is chosen so that A*x + B*y + C equals 44.98 at the receiver's position. The later
        // epoch at 45.05 then sits 0.07 m above it, shown as +7.0cm.
        GnssLevelPara.gFlatC = 44.98 - 0.01 * xy[0] + 0.02 * xy[1];
        GnssLevelPara.gFlatMode = 1;
        GnssLevelPara.gEndCollect = true;
        GnssLevelPara.gOffsetHeight = 0;
        // The 7.0 cm deviation must fall outside this deadband for the valves to move. The later
        // value of 80 puts it inside.
        GnssLevelPara.gDeadBand = 20;
        GnssLevelPara.gDownStrength = 60;
        GnssLevelPara.gDownTime = 300;
        GnssLevelPara.gValvOrientionIsForward = true;
        SysPara.gHeightOffGaoIsPlus = true;
        SysPara.gSysStructure = 0;
        SysPara.gHasTitleControl = false;
        WorkActivity.gTestValv = false;
        WorkActivity.gTimerContorlTriger = true;
        Devices.play(epoch(4, 45.05), 100);
        // 60 is gDownStrength. 300 (gDownTime) splits big-endian into 1 and 44, since 1*256 + 44 =
        // 300.
        byte[] lower = {1, 60, 1, 44, 0, 0, 0, 0};
        assertTrue(Devices.await(() -> text(work, R.id.tv_heightOff).equals("+7.0cm")
                && Arrays.equals(lower, Devices.controller().last(0x201)), 5000));
        assertEquals(SysPara.gHeightOffTextColors[SysPara.gHeightOffColor], ((TextView) work.findViewById(R.id.tv_heightOff)).getCurrentTextColor());

        // inside the deadband the valves hold
        GnssLevelPara.gDeadBand = 80;
        // Once the deadband covers the deviation, the last 0x201 frame must be eight zero bytes.
        assertTrue(Devices.await(() -> Arrays.equals(new byte[8], Devices.controller().last(0x201)), 5000));
    }

    @Test
    public void controllerFramesFillControllerValues() throws Exception {
        launch();
        // 0x04D8 = 1240 gives 12.4 V; -5 gives -5 degrees. The signed 0xFF38 = -200 gives a tilt
        // of -2.00, and the last byte 1 sets gTitleIsOk.
        Devices.controller().status = new byte[]{0x04, (byte) 0xD8, -5, (byte) 0xFF, 0x38, 1};
        // Maps to v4.2 (main version 4.2), structure 0, handle-function flag 1 and title version
        // v7, as the asserts below check.
        Devices.controller().identity = new byte[]{4, 2, 0, 1, 7};
        WorkActivity.gTimerContorlTriger = true;
        // Cleared so the wait only passes once a fresh identity frame has been parsed.
        WorkActivity.gControllerVersion = null;
        assertTrue(Devices.await(() -> WorkActivity.gPower == 12.4f && "v4.2".equals(WorkActivity.gControllerVersion), 5000));
        assertEquals(-5f, WorkActivity.gTemp, 0);
        assertEquals(-2f, WorkActivity.gOrigenTitleValue, 1e-6);
        assertTrue(WorkActivity.gTitleIsOk);
        assertEquals(4.2f, WorkActivity.gControllerMainVersion, 1e-6);
        assertEquals(0, WorkActivity.gControllerSupportStructure);
        assertEquals(1, WorkActivity.gControllerSupportDefineHandleFunc);
        assertEquals("v7", WorkActivity.gTitleVersion);

        // handle key 3, set to "design surface up", raises the design by the shift step (mm)
        WorkActivity.gKeyFuncIndex[3] = 2;
        // A step of 10 raises gOffsetHeight by 0.01, so the step is read in millimetres and the
        // offset in metres.
        GnssLevelPara.gShiftStep = 10;
        GnssLevelPara.gOffsetHeight = 0;
        Devices.controller().send(0x103, (byte) 3);
        // Compared with a tolerance because 0.01 is not exact in binary floating point.
        assertTrue(Devices.await(() -> Math.abs(GnssLevelPara.gOffsetHeight - 0.01) < 1e-9, 5000));

        // a radio frequency set through the controller is confirmed and read back
        WorkActivity.gRadioFreq = 433.5f;
        // The result is reset to 0 first, so that reaching 1 proves this request was confirmed.
        WorkActivity.gSetRadioResult = 0;
        WorkActivity.gShouldSetRadioFreq = true;
        assertTrue(Devices.await(() -> WorkActivity.gSetRadioResult == 1, 5000));
        assertEquals(433.5f, WorkActivity.gRadioFreq, 1e-3);
    }

    @Test
    public void worksAreStoredAndRestoredAndBaseHeightsCollected() throws Exception {
        ActivityController<WorkActivity> controller = launch();
        GnssLevelPara.gFlatMode = 2;
        GnssLevelPara.gFlatA = 0.1;
        GnssLevelPara.gFlatB = 0.2;
        GnssLevelPara.gFlatC = 30;
        GnssLevelPara.gEndCollect = true;
        // FieldActivity's New button stores a work row built from the globals set just above. The
        // main screen only sees it after pause() and resume().
        Robolectric.buildActivity(FieldActivity.class).setup().get().btNewClick(null);
        controller.pause().resume();
        // The newest stored row is the last one in the query result.
        List<ABLineWork> works = new DBManager(controller.get()).query();
        ABLineWork stored = works.get(works.size() - 1);
        assertEquals(2, stored.flatMode);
        assertEquals(0.2, stored.flatB, 1e-9);

        // the area grows by the tool width over the distance driven
        SysPara.gToolWidth = 3;
        // The path is relative to the test's working directory. With a tool width of 3, an area
        // above 3 needs more than one unit of distance driven.
        Devices.play(new String(Files.readAllBytes(Paths.get("stubs/data/field.nmea"))), 100);
        assertTrue(Devices.await(() -> WorkActivity.gArea > 3, 5000));
        // standing still: the area stays
        Devices.play(epoch(4, 45.25), 100);
        // Exact equality holds because "45.250" parses to the same double as the literal 45.25.
        assertTrue(Devices.await(() -> WorkActivity.gCurLocationInfo.getHeight() == 45.25, 5000));
        float area = WorkActivity.gArea;
        Robolectric.buildActivity(FieldActivity.class).setup().get().btNewClick(null);
        controller.pause().resume();
        // Starting another new work resets the area to zero.
        assertEquals(0, WorkActivity.gArea, 0);

        // FieldActivity's Apply on that row brings its surface and area back
        GnssLevelPara.gFlatMode = 0;
        GnssLevelPara.gFlatB = 0;
        GnssLevelPara.gEndCollect = false;
        // Points back at the first stored row. The globals were just changed so the asserts show
        // they came back from the database.
        WorkActivity.gOldWorkIndex = works.size() - 1;
        WorkActivity.gContinueOldWork = true;
        controller.pause().resume();
        assertEquals(2, GnssLevelPara.gFlatMode);
        assertEquals(0.2, GnssLevelPara.gFlatB, 1e-9);
        assertTrue(GnssLevelPara.gEndCollect);
        assertEquals(area, WorkActivity.gArea, 1e-3);

        // a fixed-point base height: the positions collected while FlatBaseHeight is open, averaged
        // (the receiver is already there, so no earlier position is collected)
        WorkActivity work = controller.get();
        work.findViewById(R.id.bt_workFlatBaseHeight).performClick();
        Intent collect = shadowOf(work).getNextStartedActivity();
        // The condition never holds, so this only waits 500 ms while positions are collected; the
        // result is ignored.
        Devices.await(() -> false, 500);
        GnssLevelPara.gEndCollect = true;
        GnssLevelPara.gStartCollect = false;
        shadowOf(work).receiveResult(collect, WorkActivity.RESULT_PLANE_SET, null);
        assertEquals(0, GnssLevelPara.gFlatMode);
        // Every epoch played here has a height of 45.25, so their average is 45.25 too.
        assertEquals(45.25, GnssLevelPara.gAverageHeight, 1e-9);
    }

    @Test
    public void settingsComeBackAfterRestart() throws Exception {
        ActivityController<WorkActivity> controller = launch();
        // commit() writes synchronously, so the values are stored before the restart reads them.
        controller.get().getSharedPreferences("paraData", Context.MODE_PRIVATE).edit().putInt("deadBand", 35)
                .putFloat("baseDis", 150).putLong("padelFunc", 0x12000000L).putInt("gnssSource", 1)
                .putString("authDate", "2020-01-01").commit();
        // Zeroed so the asserts after relaunch can only pass if the values were loaded from the
        // preferences.
        GnssLevelPara.gDeadBand = 0;
        SysPara.gBaseDis = 0;
        SysPara.gGNSSSource = 0;
        WorkActivity.gShouldRestartApp = true;
        controller.pause().resume();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(killSelfService.class.getName(), restart.getComponent().getClassName());
        // With gShouldRestartApp set, resume must start killSelfService and finish the screen.
        assertTrue(controller.get().isFinishing());

        launch();
        assertEquals(35, GnssLevelPara.gDeadBand);
        // The stored 150 comes back divided by 100.
        assertEquals(1.5f, SysPara.gBaseDis, 1e-6);
        // Each hex digit of 0x12000000 fills one of the eight key slots, so the digits 1 and 2
        // land in the first two.
        assertArrayEquals(new int[]{1, 2, 0, 0, 0, 0, 0, 0}, WorkActivity.gKeyFuncIndex);
        assertEquals(1, SysPara.gGNSSSource);
        // the expired licence date against the receiver's date (2026-12-17)
        WorkActivity.gIsSystemValid = true;
        Devices.play(epoch(4, 45.0), 100);
        // The stored authDate is earlier than the date the receiver reports, so validity is turned
        // off.
        assertTrue(Devices.await(() -> !WorkActivity.gIsSystemValid, 5000));

        // a ZDA with a short year gives no date to compare: the licence stays off
        Devices.play(epoch(4, 45.0).split("\n")[0] + "\n$GPZDA,100000.00,17,12,0,,*00", 100);
        // Waits until the sentence counter at index 2 shows the ZDA was read. A year of 0 gives no
        // date, so validity stays off.
        assertTrue(Devices.await(() -> WorkActivity.gGNSSSentenceRate[2] > 0, 3000));
        assertFalse(WorkActivity.gIsSystemValid);
    }

    @Test
    public void infoPanelsGoIntoAContainer() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        for (Fragment f : new Fragment[]{new GnssFragment(), new baseFragment(), new legendFragment()}) {
            FrameLayout box = new FrameLayout(a);
            // Each box gets a generated id so the fragment transaction can address it.
            box.setId(View.generateViewId());
            a.setContentView(box);
            // commitNow attaches the fragment synchronously, so getView() is already filled on the
            // next line.
            a.getFragmentManager().beginTransaction().add(box.getId(), f).commitNow();
            assertEquals(box, f.getView().getParent());
        }
    }
}

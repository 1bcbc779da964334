/*
 * Robolectric tests that run whole device flows from the app's screens against the simulated
 * devices from Devices, with Servers supplying downloads. One flow checks GNSS board and
 * controller updates through the bytes each image reaches the device with and the commands it
 * gets. Another checks the IMU source picked in PioltParaActivity through the main screen's
 * position and fix status. A third checks the LED bar through the sysfs-style file SystemIO
 * writes. Each test starts the app and devices it needs, and the @After hook quiets the devices
 * and resets the shared statics the flows change.
 */
package com.example.gnsslevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.gnsslevel.Activity.AboutActivity;
import com.example.gnsslevel.Activity.GNSSInfoActivity;
import com.example.gnsslevel.Activity.PioltParaActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.LED.SystemIO;
import com.example.gnsslevel.Update.DownloadComplete;
import com.example.gnsslevel.Update.UpdateGNSSBoard;
import com.example.gnsslevel.Update.UpdateManager;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/** The device flows the screens start: board and controller updates, the IMU source, the LED bar. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFlowsTest {

    @After
    public void silence() throws Exception {
        // Stops the devices' output and pauses the controller timer, so nothing a device still
        // sends lands in the next test.
        Devices.silence();
        // Two of the tests set the GNSS source to 1 or 2, and the screens read this static, so it
        // goes back to 0.
        SysPara.gGNSSSource = 0;
        // UpdateManager keeps the last download's file name: a later test's app download gets base.apk again
        ReflectionHelpers.setStaticField(UpdateManager.class, "saveFileName", "base.apk");
    }

    // an image of n bytes (not ending in XMODEM's 0x1A padding) at the download's place
    private static byte[] image(File f, int n) throws Exception {
        byte[] b = new byte[n];
        // Seeding with n gives the same bytes on every run for a given size, so a failure can be
        // repeated.
        new Random(n).nextBytes(b);
        b[n - 1] = 1;
        // The update folder under the external cache may not exist before the first download, and
        // Files.write does not create parent folders.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return b;
    }

    // the board's version asked for at the screen's start has come back; the commands sent so far
    private static int boardVersionShown(GNSSInfoActivity info, String board, int type) throws Exception {
        // Waits until the version reply naming this board is in and the screen has set gBoardType
        // from it: UB482 gives 1, UM482 gives 2.
        assertTrue(Devices.await(() -> UpdateGNSSBoard.gGnssBoardVersion.contains(board)
                && (int) ReflectionHelpers.getField(info, "gBoardType") == type, 5000));
        // Images from earlier tests are dropped, so later size and content checks see only this
        // update's images.
        Devices.receiver().images.clear();
        // This count is where the update's own commands start, and the tests look only at commands
        // from this index onward.
        return Devices.receiver().commands.size();
    }

    @Test
    public void ub482UpdateWithTheExternalBoardFlashesTheLoaderThenTheFirmware() throws Exception {
        Servers.start(false);
        // The update button's path reads this flag as the network being up.
        NetworkChangeReceiver.gNetWorkIsOK = true;
        Screens.run();
        // Set before the screen opens, because the screen asks for the board's version as soon as
        // it starts.
        Devices.receiver().board = "UB482";
        GNSSInfoActivity info = Screens.open(GNSSInfoActivity.class);
        int versions = boardVersionShown(info, "UB482", 1);
        Screens.click(info, "btUpdateClick");
        // The dialog has opened and shows the pls_downloade prompt; confirming it starts the
        // download.
        assertTrue(Devices.await(() -> Screens.dialog() != null && Screens.dialog().findViewById(R.id.tv_message) != null
                && Screens.tip().equals(Screens.str(R.string.pls_downloade)), 5000));
        Screens.dialog().findViewById(R.id.tv_logout_confirm).performClick();
        // the firmware is downloaded, then the loader; the board gets the loader, then the firmware
        List<String> sent = Devices.receiver().commands;
        List<byte[]> images = Devices.receiver().images;
        // A versiona at or after the first update command means the board was asked for its
        // version again after flashing, which ends the update.
        assertTrue(Devices.await(() -> sent.lastIndexOf("versiona") >= versions, 30000));
        // The two images are the loader and then the firmware, even though the firmware was
        // downloaded first.
        assertEquals(2, images.size());
        File update = new File(info.getExternalCacheDir(), "update");
        assertArrayEquals(Files.readAllBytes(new File(update, "loader.bin").toPath()), images.get(0));
        assertArrayEquals(Files.readAllBytes(new File(update, "base.bin").toPath()), images.get(1));
        assertEquals("升级完成", Screens.tip());
        // LinkedHashSet keeps only the first of any repeated command, so resends collapse. For
        // example unlogall, unlogall, freset, 2, 2, 6, versiona compares as unlogall, freset, 2,
        // 6, versiona.
        assertEquals(Arrays.asList("unlogall", "freset", "2", "6", "versiona"), new ArrayList<>(new LinkedHashSet<>(sent.subList(versions, sent.size()))));
    }

    @Test
    public void um482UpdateWithTheInternalBoardFlashesTheWholeImageAlone() throws Exception {
        // A 64 KiB image, and the receiver refuses no block.
        um482Update(64 * 1024, 0);
    }

    @Test
    public void boardUpdateResendsTheBlockNumberedZeroAfterItsNak() throws Exception {
        // Block numbers are kept in a byte, so the 256th block carries number 0, and its NAK has
        // to be answered by resending that block.
        um482Update(256 * 1024, 256);   // block 256 goes out numbered 0
    }

    // the internal UM482 is flashed with an image of n bytes; the receiver refuses block nak once (0: none)
    private static void um482Update(int n, int nak) throws Exception {
        Screens.run();
        GNSSInfoActivity info = Screens.open(GNSSInfoActivity.class);
        int versions = boardVersionShown(info, "UM482", 2);
        File file = new File(info.getExternalCacheDir(), "update/base.bin");
        byte[] img = image(file, n);
        // Source 1 makes the screen flash the internal board with the single image.
        SysPara.gGNSSSource = 1;
        Devices.receiver().nakBlock = nak;
        // the ACK to an earlier transfer's EOT, come in before that transfer stopped taking replies, is still in the slot
        UpdateGNSSBoard.real_ack_id = 0x06;
        UpdateGNSSBoard.gHasGetAckId = true;
        // UpdateManager's end of the download hands the file to the screen
        DownloadComplete downloaded = ReflectionHelpers.getField(ReflectionHelpers.getField(info, "gUpmanager"), "downloadComplete");
        downloaded.onDownloadComplte(file.getPath(), 1);
        List<String> sent = Devices.receiver().commands;
        // A versiona sent after the update's start marks the end of the flash.
        assertTrue(Devices.await(() -> sent.lastIndexOf("versiona") >= versions, 20000));
        assertEquals(1, Devices.receiver().images.size());
        assertArrayEquals(img, Devices.receiver().images.get(0));
        assertEquals("升级完成", Screens.tip());
    }

    @Test
    public void controllerUpdateFromAboutFlashesTheDownloadedImageAndResumesTheTimer() throws Exception {
        Servers.start(false);
        NetworkChangeReceiver.gNetWorkIsOK = true;
        Screens.run();
        // The main screen has read the controller's identity (version 3.1) before About opens, so
        // About has a version to compare the download against.
        assertTrue(Devices.await(() -> WorkActivity.gControllerMainVersion == 3.1f, 5000));
        AboutActivity about = Screens.open(AboutActivity.class);
        Screens.click(about, "btControllerUpdateClick");
        assertTrue(Devices.await(() -> Screens.dialog() != null && Screens.dialog().findViewById(R.id.tv_message) != null
                && Screens.tip().equals(Screens.str(R.string.pls_downloade)), 5000));
        // Set before confirming, so once flashed the controller reports this new identity. The
        // screen should then show v3.9.
        Devices.controller().identity = new byte[]{3, 9, 1, 1, 12};
        Screens.dialog().findViewById(R.id.tv_logout_confirm).performClick();
        // downloaded (the server's 8192 bytes), flashed whole, the timer back and the new identity shown
        File file = new File(about.getExternalCacheDir(), "update/base.bin");
        String version = Screens.str(R.string.controller_version) + "v3.9";
        assertTrue(Devices.await(() -> version.equals(((TextView) about.findViewById(R.id.tv_controllerVersion)).getText().toString()), 30000));
        // The controller timer is on again after the flash.
        assertTrue(WorkActivity.gTimerContorlTriger);
        assertEquals(8192, file.length());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Devices.controller().image());
        assertEquals("升级完成", Screens.tip());
    }

    private static String text(WorkActivity work, int id) {
        return ((TextView) work.findViewById(id)).getText().toString();
    }

    @Test
    public void imuSourceChosenInPioltParaPositionsTheMainScreen() throws Exception {
        // Only the devices are started, with no log, and the main screen is built by hand below.
        Devices.start(null);
        Context c = RuntimeEnvironment.getApplication();
        // The main screen is built from the launch intent and then paused, so PioltParaActivity
        // can open over it like a user would open it.
        ActivityController<WorkActivity> main = Robolectric.buildActivity(WorkActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
        main.pause();
        PioltParaActivity para = Screens.open(PioltParaActivity.class);
        ((RadioButton) para.findViewById(R.id.rb_fengTao)).setChecked(true);
        Screens.click(para, "btPioltParaBackClick");
        assertEquals(2, SysPara.gGNSSSource);
        WorkActivity.gShouldSendSysParaToServer = false;   // the parameter upload is another job
        // Resuming brings the main screen back in front, where it takes its position from the
        // newly chosen source.
        WorkActivity work = main.resume().get();
        Devices.imu().position(39.975, 116.4, 45.25, 6);
        // The expected text has latitude and longitude with seven decimals and the height with
        // three, followed by m.
        assertTrue(Devices.await(() -> text(work, R.id.tv_position).equals("N 39.9750000 E 116.4000000 45.250m")
                && text(work, R.id.tv_gnssStatus).equals(Screens.str(R.string.gnss_fix)), 5000));
        assertTrue(WorkActivity.gGNSSFixed);
        // source 2's status 4 is DGPS (ValvTestActivity's reading), not fixed
        Devices.imu().position(39.975, 116.4, 45.25, 4);
        assertTrue(Devices.await(() -> text(work, R.id.tv_gnssStatus).equals(Screens.str(R.string.gnss_gdps)), 5000));
        assertTrue(!WorkActivity.gGNSSFixed);
    }

    @Test
    public void ledBarFollowsTheDeviation() throws Exception {
        // A private file with the driver's nine zero rows. The property below points SystemIO at
        // its folder, so the real sysfs path is never touched.
        File led = new File(Files.createTempDirectory("sysfs").toFile(), "ht16kxx_led_state");
        Files.write(led.toPath(), "00:00:00:00:00:00:00:00:00".getBytes());
        System.setProperty(SystemIO.DIR_PROPERTY, led.getParent());
        try {
            Screens.run();
            // Flat mode with a 45.0 average height, zero offset and the collection ended gives a
            // target height the deviation is measured from.
            GnssLevelPara.gFlatMode = 0;
            GnssLevelPara.gAverageHeight = 45.0;
            GnssLevelPara.gOffsetHeight = 0;
            GnssLevelPara.gEndCollect = true;
            GnssLevelPara.gDeadBand = 20;
            SysPara.gIsBackToABLine = false;
            // 10 cm above: rightLights, the last one written light 3 (row 0, column 3)
            Screens.at(0, 0, 45.10, 4);
            // Each write replaces the file with one row:value pair. Row 0 holding 10 means only
            // column 3 of that row is lit.
            assertTrue(Devices.await(() -> "0:10".equals(read(led)), 3000));
            assertTrue(Arrays.stream(SystemIO.rightLights).allMatch(SystemIO::isLightOn));
            // on grade: rightLights off, upLights on (last light 5: row 0 now columns 5-7)
            Screens.at(0, 0, 45.01, 4);
            assertTrue(Devices.await(() -> "0:7".equals(read(led)), 3000));
            assertTrue(Arrays.stream(SystemIO.rightLights).noneMatch(SystemIO::isLightOn));
        } finally {
            // The property is cleared even on failure, so later tests do not use this temporary
            // folder.
            System.clearProperty(SystemIO.DIR_PROPERTY);
        }
    }

    private static String read(File f) {
        try {
            // Returns null if the read fails, so the await's equals check is false and the read is
            // tried again.
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return null;
        }
    }
}

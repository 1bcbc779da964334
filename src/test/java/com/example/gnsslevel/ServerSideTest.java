/*
 * Drives the server-bound screens (online works, share codes, goods and payment, service
 * information, app update, record upload and parameter publishing) through Robolectric against the
 * local app server and MQTT broker that Servers starts. Each test opens a screen with the Screens
 * helpers, presses its buttons by handler name and polls with await until a dialog, list or server
 * record shows the result. The app's static globals in WorkActivity carry state between screens,
 * so start and reset put back the licence, serial, version and work flags for every test. Checks
 * read both the screen and what the stub server recorded (shares, orders, requests, uploads).
 */
package com.example.gnsslevel;

import static com.example.gnsslevel.Devices.await;
import static com.example.gnsslevel.Screens.click;
import static com.example.gnsslevel.Screens.dialog;
import static com.example.gnsslevel.Screens.open;
import static com.example.gnsslevel.Screens.str;
import static com.example.gnsslevel.Screens.tick;
import static com.example.gnsslevel.Screens.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.gnsslevel.Activity.AboutActivity;
import com.example.gnsslevel.Activity.BuyGoodsActivity;
import com.example.gnsslevel.Activity.FieldActivity;
import com.example.gnsslevel.Activity.OnlineWorkActivity;
import com.example.gnsslevel.Activity.PioltParaActivity;
import com.example.gnsslevel.Activity.SystemInformationActivity;
import com.example.gnsslevel.Activity.SystemSettingActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.Database.ABLineWork;
import com.example.gnsslevel.Database.DBManager;
import com.example.gnsslevel.MQTT.Api;
import com.example.gnsslevel.Update.UpdateManager;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The jobs that wait on a server, each from its screen, against the replacement app server and MQTT broker. */
@RunWith(RobolectricTestRunner.class)
public class ServerSideTest {
    /**
     * Servers.start creates the app server and broker only on its first call in the JVM, but it
     * rebinds MqttService for each test's fresh application. The globals then set the network up,
     * the licence off and the version to GL_1.0, which the update test relies on as older than the
     * server's.
     */
    @Before
    public void start() throws Exception {
        Servers.start(false);
        NetworkChangeReceiver.gNetWorkIsOK = true;
        WorkActivity.gIsSystemValid = false;
        WorkActivity.gSerialNumber = "0000000000";
        WorkActivity.gSysVersion = "GL_1.0";
        WorkActivity.gHasSelectedOnlieWork = false;
        WorkActivity.gShouldSendSysParaToServer = false;
    }

    /**
     * Tests turn the licence and the send-parameters flag on, and those are static fields that
     * outlive this test instance, so they are cleared here as well as in start.
     */
    @After
    public void reset() throws Exception {
        Devices.silence();
        WorkActivity.gIsSystemValid = false;
        WorkActivity.gShouldSendSysParaToServer = false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives false when no dialog is showing or it has no tv_message view, rather than throwing, so
     * await can keep polling until the expected tip appears.
     */
    private static boolean tipIs(int id) {
        TextView message = dialog() == null ? null : dialog().findViewById(R.id.tv_message);
        return message != null && message.getText().toString().equals(str(id));
    }

    /**
     * Asks the adapter for a new view of the row instead of reading the visible ListView child, so
     * the row needs no layout pass to be read; it takes the row view to be a TextView.
     */
    private static String row(Activity a, int list, int row) {
        ListView l = a.findViewById(list);
        return ((TextView) l.getAdapter().getView(row, null, l)).getText().toString();
    }

    /**
     * Polls for up to 5000 ms; a list with no adapter yet counts as not ready, so a screen whose
     * list is filled only when the server answers is waited for.
     */
    private static boolean rows(Activity a, int list, int n) throws Exception {
        return await(() -> {
            ListView l = a.findViewById(list);
            return l.getAdapter() != null && l.getAdapter().getCount() == n;
        }, 5000);
    }

    /**
     * Passes the row index as both position and id, which is enough for screens whose item
     * listener only uses the position.
     */
    private static void pick(Activity a, int list, int row) {
        ListView l = a.findViewById(list);
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    /**
     * The server's two online works are listed as id, two spaces, name; selecting one is refused
     * with the licence-expired tip while gIsSystemValid is false. With the licence set, the picked
     * work's surface reaches GnssLevelPara only once the main screen resumes.
     */
    @Test
    public void onlineWorksAreListedAndSelectingOneNeedsTheLicence() throws Exception {
        OnlineWorkActivity a = open(OnlineWorkActivity.class);
        assertTrue(rows(a, R.id.lv_history, 2));
        assertEquals("east-1  east-field", row(a, R.id.lv_history, 0));
        pick(a, R.id.lv_history, 1);
        // A location with status 4 is posted on the EventBus, so the screen has received a
        // position before select is pressed.
        LocationInfo fixed = new LocationInfo();
        fixed.setStatus(4);
        EventBus.getDefault().post(fixed);
        click(a, "btOnlineWorkInfoSelectClick");
        assertEquals(str(R.string.auth_expire), tip());
        assertFalse(WorkActivity.gHasSelectedOnlieWork);

        // with a licence (set here by code) the main screen takes the picked work's surface
        Devices.start(null);
        ActivityController<WorkActivity> main = Robolectric.buildActivity(WorkActivity.class).setup();
        WorkActivity.gIsSystemValid = true;
        click(a, "btOnlineWorkInfoSelectClick");
        // The main screen takes the picked online work from the globals in its resume step, so
        // pause and resume are what apply it; here the surface is mode 1 with A 0.002, B -0.001, C
        // 1998.5, and the average height equals C.
        main.pause().resume();
        assertEquals(1, GnssLevelPara.gFlatMode);
        assertEquals(0.002, GnssLevelPara.gFlatA, 1e-9);
        assertEquals(-0.001, GnssLevelPara.gFlatB, 1e-9);
        assertEquals(1998.5, GnssLevelPara.gFlatC, 1e-9);
        assertEquals(1998.5, GnssLevelPara.gAverageHeight, 1e-9);
    }

    /**
     * A stored work is turned into a share code by the server, and a second field screen that
     * enters that code loads the same work's surface and closes.
     */
    @Test
    public void aStoredWorkIsSharedByCodeAndLoadedByIt() throws Exception {
        WorkActivity.gIsSystemValid = true;
        // The work uses uid w-uid; the test checks the 12.5 value as the loaded average height and
        // -0.02 as the surface's B.
        new DBManager(RuntimeEnvironment.getApplication()).add(Arrays.asList(new ABLineWork("w-uid", "w1", 12.5, 0.01, -0.02, 3.5, 1, "2024-03-05 08:00:00")));
        FieldActivity a = open(FieldActivity.class);
        pick(a, R.id.lv_history, 0);
        click(a, "btGenerateShareCodeClick");
        // The share code arrives in a dialog whose title is the share_code string; its message
        // text is the code that the server stored as the key of the share.
        assertTrue(await(() -> dialog() != null && ((TextView) dialog().findViewById(R.id.tv_tipTitle)).getText().equals(str(R.string.share_code)), 5000));
        String code = ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString();
        assertEquals("w-uid", Servers.app.shares.get(code).get("projid"));

        FieldActivity other = open(FieldActivity.class);
        click(other, "btOnlineWorkClick");
        // The code is typed into the password dialog that btOnlineWorkClick opens; success sets
        // gHasSelectedOnlieWork, which the await below polls.
        Screens.password(code);
        assertTrue(await(() -> WorkActivity.gHasSelectedOnlieWork, 5000));
        assertEquals(str(R.string.get_share_work_info_success), tip());
        assertEquals(1, GnssLevelPara.gFlatMode);
        assertEquals(-0.02, GnssLevelPara.gFlatB, 1e-9);
        assertEquals(12.5, GnssLevelPara.gAverageHeight, 1e-9);
        assertTrue(other.isFinishing());
    }

    /**
     * NTRIP goods are listed as name, two spaces, price with two decimals and the currency string.
     * Buying one shows the WeChat QR panel, and a poll of the order that the server answers as
     * unpaid changes nothing on the screen.
     */
    @Test
    public void goodsAreListedAndAnOrdersPaymentStaysUnpaid() throws Exception {
        BuyGoodsActivity.gGoodsType = BuyGoodsActivity.gGoodsIsNTRIP;
        BuyGoodsActivity a = open(BuyGoodsActivity.class);
        assertTrue(rows(a, R.id.lv_goods, 2));
        assertEquals("RTK service, 1 year  680.00" + str(R.string.yuan), row(a, R.id.lv_goods, 0));
        pick(a, R.id.lv_goods, 0);
        click(a, "btBuyGoodsClick");
        assertTrue(await(() -> a.findViewById(R.id.rl_wechatPay).getVisibility() == View.VISIBLE, 5000));
        assertTrue(((ImageView) a.findViewById(R.id.iv_payqrc)).getDrawable() instanceof BitmapDrawable);
        assertEquals("RTK service, 1 year", text(a, R.id.tv_payTip));
        // Takes the greatest order key as the order just made, so this depends on the stub
        // server's order ids sorting by creation.
        String order = Servers.app.orders.keySet().stream().max(String::compareTo).get();
        // One tick lets the screen's payment timer run once, which sends the GET for the order's
        // state.
        tick(a, 1);
        assertTrue(await(() -> Servers.app.requests.contains("GET /orders/" + order), 5000));
        await(() -> false, 300); // its answer (unpaid) arrives and changes nothing
        assertEquals("unpaid", Servers.app.orders.get(order));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_wechatPay).getVisibility());
        assertFalse(tipIs(R.string.pay_success));
    }

    /**
     * The contact, phone and description come from the stub server's data and are waited for
     * because they arrive after the screen opens.
     */
    @Test
    public void systemInformationIsShown() throws Exception {
        SystemInformationActivity a = open(SystemInformationActivity.class);
        assertTrue(await(() -> text(a, R.id.tv_contact).equals("Service-desk"), 5000));
        assertEquals("000-0000-0000", text(a, R.id.tv_phone));
        assertEquals("Made-up dealer contact for tests", text(a, R.id.tv_systemInformation));
    }

    @Test
    public void systemInformationArrivingAfterTheTimeoutStaysShown() throws Exception {
        // The screen is only created, not resumed, so the timer and the server answer race the way
        // the comment below describes.
        SystemInformationActivity a = Robolectric.buildActivity(SystemInformationActivity.class).create().get();
        tick(a, 21);    // 2.1 s run out before the answer, which the main looper hands over only after them
        assertTrue(await(() -> text(a, R.id.tv_contact).equals("Service-desk"), 5000));
        tick(a, 1);
        assertEquals("Made-up dealer contact for tests", text(a, R.id.tv_systemInformation));
    }

    /**
     * Screens.closingEndsTimers checks the timers of the two payment and information screens; the
     * loop then runs three screens through their whole life and requires each to leave the
     * EventBus. The application's broadcast receiver count must end where it started, so none of
     * the screens keeps a receiver after destroy.
     */
    @Test
    public void closedScreensLeaveNoTimerReceiverOrBusRegistration() throws Exception {
        Screens.closingEndsTimers(BuyGoodsActivity.class, SystemInformationActivity.class);
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        for (Class<? extends Activity> screen : Arrays.asList(BuyGoodsActivity.class, SystemInformationActivity.class, OnlineWorkActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
            c.pause().stop().destroy();
            assertFalse(screen.getName(), EventBus.getDefault().isRegistered(c.get()));
        }
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    /**
     * With version GL_1.0 the check finds a newer app and asks to download; confirming downloads a
     * 40000-byte APK to update/base.apk in the external cache and opens it with an ACTION_VIEW
     * intent of the APK MIME type. With GL_1.1 the same check reports the newest version.
     */
    @Test
    public void appUpdateIsDownloadedWhenNewerAndNotOn404() throws Exception {
        AboutActivity a = open(AboutActivity.class);
        click(a, "btNewCheckClick");
        assertTrue(await(() -> {
            try {
                // Each poll advances the screen one tick so its posted check result is handled; a
                // checked exception from tick is rethrown as an AssertionError so it fails the
                // test instead of being swallowed by the wait.
                tick(a, 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return tipIs(R.string.pls_downloade);
        }, 5000));
        dialog().findViewById(R.id.tv_logout_confirm).performClick();
        assertTrue(await(() -> {
            // Drains every activity start recorded so far, skipping any that is not ACTION_VIEW,
            // and keeps polling if none has come yet.
            for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(it.getAction())) {
                    return "application/vnd.android.package-archive".equals(it.getType());
                }
            }
            return false;
        }, 10000));
        assertEquals(40000, new File(a.getExternalCacheDir(), "update/base.apk").length());

        WorkActivity.gSysVersion = "GL_1.1";
        click(a, "btNewCheckClick");
        assertTrue(await(() -> {
            try {
                tick(a, 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return tipIs(R.string.cur_is_newest_version);
        }, 5000));
    }

    /**
     * Writes a one-line NMEA record to a temp file and points gRecordFilePath at it; the upload
     * must store a file with the same name and the exact bytes, CRLF included.
     */
    @Test
    public void theRecordFileIsUploaded() throws Exception {
        File record = File.createTempFile("record", ".txt");
        Files.write(record.toPath(), "$GPGGA,record line\r\n".getBytes());
        WorkActivity.gRecordFilePath = record.getPath();
        SystemSettingActivity a = open(SystemSettingActivity.class);
        click(a, "btUpdateLogClick");
        assertTrue(await(() -> tipIs(R.string.upload_successful), 5000));
        // The last entry of uploads is taken as this test's file, since earlier tests in the same
        // JVM may have uploaded too.
        File stored = Servers.app.uploads.get(Servers.app.uploads.size() - 1).toFile();
        assertEquals(record.getName(), stored.getName());
        assertEquals("$GPGGA,record line\r\n", new String(Files.readAllBytes(stored.toPath())));
    }

    /**
     * A separate Paho client subscribes to Api.TOPIC on the local broker before the app publishes,
     * so the message is not missed. Setting baseDis to 150 on the pilot parameters screen and
     * resuming the main screen publishes it as a float 150.0, after which
     * gShouldSendSysParaToServer is false again.
     */
    @Test
    public void savedParametersArriveOverMqtt() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        org.eclipse.paho.client.mqttv3.MqttClient sub = new org.eclipse.paho.client.mqttv3.MqttClient(
                "tcp://127.0.0.1:" + Servers.broker.port(), "subscriber", new MemoryPersistence());
        sub.connect();
        sub.subscribe(Api.TOPIC, (topic, m) -> got.add(new String(m.getPayload())));
        try {
            Devices.start(null);
            ActivityController<WorkActivity> main = Robolectric.buildActivity(WorkActivity.class).setup();
            PioltParaActivity p = open(PioltParaActivity.class);
            Screens.type(p, R.id.et_baseDis, "150");
            click(p, "btPioltParaBackClick");
            main.pause().resume();
            assertTrue(await(() -> !got.isEmpty(), 10000));
            assertTrue(got.get(0), got.get(0).contains("{\"paraName\":\"baseDis\",\"paraValue\":150.0}"));
            assertFalse(WorkActivity.gShouldSendSysParaToServer);
        } finally {
            sub.disconnect();
            sub.close();
        }
    }
}

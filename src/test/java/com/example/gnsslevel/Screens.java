package com.example.gnsslevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.gnsslevel.Activity.WorkActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Test helpers: run the app with its device stand-ins, open a screen as the app does, press its
 * buttons, type, read its tips, turn its timer.
 */
public final class Screens {
    private Screens() {
    }

    /** Keeps the last position the main screen posted. */
    public static class Last {
        volatile LocationInfo loc;

        @Subscribe
        public void on(LocationInfo l) {
            loc = l;
        }
    }

    static final Last LAST = new Last();

    /**
     * The app as it runs: the device stand-ins (the controller sending its usual status: 12.60 V,
     * 35 C, tilt 0.50, sensor ok), and the main screen (launcher) talking to them.
     */
    static WorkActivity run() throws Exception {
        Devices.start(null);
        Devices.controller().status = new byte[]{0x04, (byte) 0xEC, 35, 0x00, 0x32, 1};
        WorkActivity.gTimerContorlTriger = true;
        if (!EventBus.getDefault().isRegistered(LAST)) {
            EventBus.getDefault().register(LAST);
        }
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        return Robolectric.buildActivity(WorkActivity.class, launch).setup().get();
    }

    /**
     * The receiver stand-in plays one epoch (GGA with this quality and height, RMC of 2024-03-05
     * 17:00 UTC) in a loop, metres north and east of 39.975 N 116.4 E; returns once the main
     * screen has posted it.
     */
    static LocationInfo at(double north, double east, double height, int quality) throws Exception {
        double lat = 39.975 + north / 111320.0;
        double lon = 116.4 + east / (111320.0 * Math.cos(Math.toRadians(39.975)));
        String pos = String.format(Locale.ENGLISH, "%02d%010.7f,N,%03d%010.7f,E", (int) lat, (lat % 1) * 60, (int) lon, (lon % 1) * 60);
        LAST.loc = null;
        Devices.play(String.format(Locale.ENGLISH, "$GPGGA,170000.00,%s,%d,18,0.7,%.3f,M,-8.0,M,1.0,0001*00\n"
                + "$GPRMC,170000.00,A,%s,0.0,90.0,050324,,,D*00", pos, quality, height, pos), 100);
        assertTrue(Devices.await(() -> LAST.loc != null && Math.abs(LAST.loc.getLat() - lat) < 1e-8
                && Math.abs(LAST.loc.getHeight() - height) < 1e-6 && LAST.loc.getStatus() == quality, 5000));
        return LAST.loc;
    }

    /** Spinners tell their listener at layout, as on a device (not at once, Robolectric's default). */
    static void realSpinners(boolean on) {
        if (on) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Presses the view whose android:onClick names handler. */
    static void click(Activity a, String handler) throws Exception {
        View v = find(a.getWindow().getDecorView(), handler);
        assertNotNull(handler, v);
        assertTrue(handler, v.performClick());
        idle();
    }

    private static View find(View v, String handler) throws Exception {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l != null && l.getClass().getName().endsWith("DeclaredOnClickListener")) {
            Field name = l.getClass().getDeclaredField("mMethodName");
            name.setAccessible(true);
            if (handler.equals(name.get(l))) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Picks a spinner entry, as a user does; the listener runs with the next layout. */
    static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest tip (WorkActivity.showTipDialog). */
    static String tip() {
        return ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString();
    }

    /** Types text into the open password dialog and confirms it. */
    static void password(String text) {
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.et_password)).setText(text);
        d.findViewById(R.id.tv_logout_confirm).performClick();
        idle();
    }

    static String started(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("paraData", Context.MODE_PRIVATE);
    }

    /**
     * Takes the screen's once-a-second timer task off its Timer and runs it n times on this (the UI)
     * thread, then the work it posted: n seconds of the screen's clock.
     */
    static void tick(Activity a, int n) throws Exception {
        Field f = a.getClass().getDeclaredField("task");
        f.setAccessible(true);
        TimerTask task = (TimerTask) f.get(a);
        task.cancel();
        for (int i = 0; i < n; i++) {
            task.run();
        }
        idle();
    }

    /** Opens and closes each screen; no timer thread that it started may still run afterwards. */
    @SafeVarargs
    static void closingEndsTimers(Class<? extends Activity>... screens) throws Exception {
        for (Class<? extends Activity> screen : screens) {
            Set<Thread> before = timerThreads();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
            Set<Thread> started = timerThreads().stream().filter(t -> !before.contains(t)).collect(Collectors.toSet());
            assertFalse(screen.getSimpleName(), started.isEmpty());
            c.pause().stop().destroy();
            for (Thread t : started) {
                t.join(5000);
                assertFalse(screen.getSimpleName(), t.isAlive());
            }
        }
    }

    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !t.isDaemon()).collect(Collectors.toSet());
    }
}

package com.example.gnsslevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.gnsslevel.LED.SystemIO;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts the device stand-ins on ptys (the receiver
 * playing stubs/data/field.nmea) and the replacement servers (Servers), gives the host's part that Robolectric
 * leaves out (the LED bar's file in the run's folder, the connectivity broadcast), sets a level design at
 * -Drun.baseHeight (m, as if a base height had been collected) with demo valve settings, then Robolectric
 * launches the launcher activity named in the manifest, keeps the main looper turning, and prints what the
 * screen shows each time it changes, for -Drun.seconds (0: until stopped).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Devices.start(System.out);
        Servers.start(true);
        // the LED bar's sysfs file, in the run's folder
        File led = new File(System.getProperty("serialport.dir"), "ht16kxx_led_state");
        Files.write(led.toPath(), "00:00:00:00:00:00:00:00:00".getBytes());
        System.setProperty(SystemIO.DIR_PROPERTY, led.getParent());
        System.out.println("LED bar state in " + led);
        Devices.play(new String(Files.readAllBytes(Paths.get("stubs/data/field.nmea"))), 0);
        context.getSharedPreferences("paraData", Context.MODE_PRIVATE).edit().putInt("deadBand", 20)
                .putInt("upStrength", 60).putInt("upTime", 200).putInt("downStrength", 60).putInt("downTime", 200)
                .putBoolean("valvOriention", true).commit();
        GnssLevelPara.gAverageHeight = Double.parseDouble(System.getProperty("run.baseHeight", "45.0"));
        GnssLevelPara.gEndCollect = true;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // what Android sends a receiver registered for connectivity changes
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started " + main.getName() + ", network " + (NetworkChangeReceiver.gNetWorkIsOK ? "up" : "down"));
        long seconds = Long.getLong("run.seconds", 0);
        long end = System.currentTimeMillis() + seconds * 1000;
        String shown = "";
        while (seconds == 0 || System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            List<String> texts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            String now = String.join(" | ", texts);
            if (!now.equals(shown)) {
                System.out.println("[" + activity.getClass().getSimpleName() + "] " + now);
                shown = now;
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + "=";
            texts.add(id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Robolectric tests that start the app as the system launcher would and check its screens open.
 * The first test resolves the launch intent, requires WorkActivity, builds it and clicks each of
 * eight main-screen buttons, checking the class of the activity each click starts. The second test
 * reads every activity declared in the manifest, builds each one through full setup and requires a
 * window and exactly 24 entries.
 */
package com.example.gnsslevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.example.gnsslevel.Activity.FieldActivity;
import com.example.gnsslevel.Activity.FlatBaseHeightActivity;
import com.example.gnsslevel.Activity.FlatBaseHeightAroundActivity;
import com.example.gnsslevel.Activity.OnlineWorkActivity;
import com.example.gnsslevel.Activity.SetBaseHeight;
import com.example.gnsslevel.Activity.SetDualSlopActivity;
import com.example.gnsslevel.Activity.SettingItemActivity;
import com.example.gnsslevel.Activity.SingleSlopSetActivity;
import com.example.gnsslevel.Activity.WorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its launcher on the main screen, whose buttons open their screens; every screen opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsMainScreenWhoseButtonsOpenTheirScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns the activity with the MAIN/LAUNCHER filter, or null
        // when none is declared, in which case the next line fails with NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WorkActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the layout is inflated
        // before the views are looked up.
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, launch).setup().get();
        assertNotNull(work.findViewById(R.id.tv_heightOff));
        // Each row pairs a button id, boxed as Integer, with the activity class its click must
        // start.
        Object[][] buttons = {
                {R.id.bt_workMenu, SettingItemActivity.class},
                {R.id.bt_workField, FieldActivity.class},
                {R.id.bt_workSingleSlop, SingleSlopSetActivity.class},
                {R.id.bt_workBaseHeight, SetBaseHeight.class},
                {R.id.bt_workDualSlop, SetDualSlopActivity.class},
                {R.id.bt_workFlatBaseHeight, FlatBaseHeightActivity.class},
                {R.id.bt_workFlatBaseHeightAround, FlatBaseHeightAroundActivity.class},
                {R.id.bt_workOnlineWork, OnlineWorkActivity.class}};
        for (Object[] button : buttons) {
            work.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity takes the intent recorded for this click, so each click's
            // intent is read before the next one; a click that starts nothing leaves null and
            // getComponent throws.
            Intent started = shadowOf(work).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void everyActivityInTheManifestOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // asSubclass throws ClassCastException for a manifest entry that is not an Activity,
            // failing the test at that entry.
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
        // The count pins the manifest at 24 activities; adding or removing one fails this check
        // until the number is changed.
        assertEquals(24, activities.length);
    }
}

/*
 * Common base for these screens: it makes each window fullscreen without a title bar and rescales
 * display density to the screen width before the subclass inflates its layout. It also registers
 * each activity with ShtbApplication from creation until destruction. setDensity must run before
 * setAppOrientation, because it fills the shared metrics field and the original densities that the
 * scaling reads.
 */
package com.example.gnsslevel.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.Util.LogUtil;

public class BaseActivity extends AppCompatActivity {

    private static DisplayMetrics appDisplayMetrics;
    private static float appDensity;
    private static float appScaledDensity;
    private static int barHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set. Density is rescaled before
        // super.onCreate so that layouts inflated afterwards use the new values.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setDensity(ShtbApplication.getInstance());
        setAppOrientation(this, "height");
        super.onCreate(savedInstanceState);
        ShtbApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShtbApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //可拦截返回键（虚拟键盘也拦截）
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Consumes both the press and the release of back for every subclass, so the default
            // back handling never runs.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static void setDensity(Application application) {
        appDisplayMetrics = application.getResources().getDisplayMetrics();

        // The original densities are captured only once, because setAppOrientation writes its
        // scaled values into these metrics and later reads would return those.
        if (appDensity == 0) {
            // init
            appDensity = appDisplayMetrics.density;
            appScaledDensity = appDisplayMetrics.scaledDensity;
        }

        Log.i("UIdensity", "dpi:" + appDisplayMetrics.densityDpi + ", density:" + appDisplayMetrics.density + ", scaledDensity:" + appScaledDensity
                + ", width:" + appDisplayMetrics.widthPixels + ", height:+" + appDisplayMetrics.heightPixels);
    }

    public static void setOrientation(Activity activity, String wh) {
        setAppOrientation(activity, wh);
    }

    public static void setDefault(Activity activity) {
    }

    // Scales density so the screen width maps to 964 dp
    private static void setAppOrientation(Activity activity, String wh) {
        // Example: a width of 1080 px gives density 1080 / 964 ≈ 1.1203 and densityDpi (int)(160 ×
        // 1.1203) = 179. The scaled density keeps the user's font-scale ratio, so an original
        // scaledDensity/density of 1.15 gives about 1.288. The wh argument is not read.
        float targetDensity = appDisplayMetrics.widthPixels / 964f;
        float scaled_density = appScaledDensity / appDensity * targetDensity;
        int targetDensityDpi = (int) (160 * targetDensity);

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = scaled_density;
        appDisplayMetrics.densityDpi = targetDensityDpi;


        // The activity's own resources receive the same values, so views created from this
        // activity's context use them too.
        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = scaled_density;
        activityDisplayMetrics.densityDpi = targetDensityDpi;

        LogUtil.i("UIdensity", "tardpi:" + targetDensityDpi + ", tardensity:" + targetDensity + ", tarscaledDensity:" + scaled_density);
    }

}

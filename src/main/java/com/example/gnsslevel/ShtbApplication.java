/*
 * Application subclass that exposes itself and its application Context through static getters,
 * applies the saved UI language at startup, and keeps a list of registered activities so exit()
 * can finish them. The static getters return null until onCreate has run.
 */
package com.example.gnsslevel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.example.gnsslevel.Util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ShtbApplication extends Application {

    private ArrayList<Activity> activities = new ArrayList<Activity>();
    private static Context context;

    private static ShtbApplication instance;

    public static ShtbApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance must be set before SysPara is first touched below, because SysPara's static
        // initializer reads string resources through getInstance() and would get null otherwise.
        instance = this;
        context = getApplicationContext();

        SharedPreferences sharedPreferences = this.getSharedPreferences("paraData", Context.MODE_PRIVATE); //私有数据
        // The stored index defaults to 0 (Chinese) when nothing is saved; values outside 0 to 4
        // match no case and leave the locale unchanged.
        SysPara.gSysLanguage = sharedPreferences.getInt("sysLanguage", 0);          // 语言
        switch (SysPara.gSysLanguage) {
            case 0:
                setAppLanguage(Locale.CHINA);
                break;
            case 1:
                setAppLanguage(Locale.UK);
                break;
            case 2:
                setAppLanguage(new Locale("ug", "CN"));
                break;
            case 3:
                setAppLanguage(new Locale("ru", "RU"));
                break;
            case 4:
                setAppLanguage(new Locale("tr", "TR"));
                break;
        }
    }

    /**
     * Changes the locale of this application's Resources in place, so resources loaded afterwards
     * use it; API 24 and later also set the locale list.
     */
    public void setAppLanguage(Locale locale) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 7.0及以上设置方式
            config.setLocale(locale);
            config.setLocales(new LocaleList(locale));
            createConfigurationContext(config);
            getResources().updateConfiguration(config, dm);
        } else {   //Android 7.0以下设置方式
            config.setLocale(locale);
            getResources().updateConfiguration(config, dm);     //此方法已经过期，但还是可以用
        }
    }

    /**
     * Activities are kept in a plain list, so adding one twice stores it twice, and remove drops
     * only the first match.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered activity, then empties the list so a second call does nothing.
     */
    public void exit() {
        LogUtil.i("exitapp", "activities size" + activities.size());
        for (Iterator iterator = activities.iterator(); iterator.hasNext(); ) {
            Activity activity = (Activity) iterator.next();
            LogUtil.i("exitapp", "activity name:" + activity.getPackageName());
            activity.finish();
        }
        activities.clear();
    }
}

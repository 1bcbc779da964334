/*
 * A started service that waits for a delay given in its intent, then launches the app whose
 * package name the intent carries, and stops itself.
 */
package com.example.gnsslevel.RestartAPP;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class killSelfService extends Service {
    private static long stopDelayed = 2000;
    private String PackageName;
    private Handler handler = new Handler();
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The delay defaults to 2000 ms when the extra is missing; START_REDELIVER_INTENT makes
        // the system pass the same intent again if the service is restarted.
        stopDelayed  = intent.getLongExtra("Delayed",2*1000);
        PackageName = intent.getStringExtra("PackageName");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(getPackageManager().getLaunchIntentForPackage(PackageName));
                stopSelf();
            }
        },stopDelayed);
        return START_REDELIVER_INTENT;
    }
}

/*
 * Shows the device settings screen and edits its options: UI language, camera, audio, and an
 * internal-radio switch that appears only when WorkActivity.gIsSpring is set. The camera, radio
 * and language choices are kept in local fields until the save button writes them to the
 * "paraData" preferences and copies them into SysPara, raising WorkActivity.gShouldRestartApp for
 * each one that changed. Audio is toggled straight on SysPara. The screen also opens the
 * authorisation, about and system-information screens, exits the app, and uploads the record log
 * with a progress dialog. It registers with EventBus in onCreate and unregisters in onDestroy,
 * keeping the last LocationInfo received.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.Log.HttpUpListener;
import com.example.gnsslevel.Log.OkHttpUpUtil;
import com.example.gnsslevel.MyAdapter;
import com.example.gnsslevel.R;
import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SystemSettingActivity extends BaseActivity {
    private ProgressBar mProgress;
    /**
     * Replaced by every LocationInfo posted on EventBus; it starts as an empty instance, so it is
     * never null before the first event.
     */
    private LocationInfo gLoc = new LocationInfo();
    /**
     * Working copy of SysPara.gHasCamera; a toggle reaches SysPara and the preferences only
     * through the save button.
     */
    private boolean gHasCamrea;
    /**
     * Loaded from SysPara only when WorkActivity.gIsSpring is set; otherwise it stays false and is
     * saved as false.
     */
    private boolean gHasInnaRadio;
    private List<String> gLanguages = new ArrayList<>();
    private MyAdapter gSysLanguageAdapter;
    /**
     * Index into gLanguages set by the spinner listener; the adapter also reads it to colour the
     * chosen row, and save stores it as "sysLanguage".
     */
    private int gCurLanguage;
    private SharedPreferences gSp;
    private Context context;
    private ImageView btCamera, btAudio, btInnaRadio;
    private LinearLayout llQianxunRTKInfo;
    private TextView tvStep;
    private TextView tvInnaRadioTitle;
    private Spinner spLanguage;
    private TextView tvSysID;
    private TextView tvAuthDate;
    private TextView tvSysTime, tvRtkExpire;
    private Timer timer;
    /**
     * Indices 0 and 1 alternate on unselected rows; index 2 marks the row equal to gCurLanguage.
     */
    private int colors[] = {Color.WHITE, Color.rgb(188, 216, 255), Color.rgb(255, 116, 207)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        context = this;
        spLanguage = findViewById(R.id.sp_sysLanguage);
        tvSysID = findViewById(R.id.tv_SysId);
        tvAuthDate = findViewById(R.id.tv_authDate);
        btCamera = findViewById(R.id.bt_camera);
        btAudio = findViewById(R.id.bt_audio);
        tvInnaRadioTitle = findViewById(R.id.tv_innaRadioTitle);
        btInnaRadio = findViewById(R.id.bt_innaRadio);
        gSp = getSharedPreferences("paraData", MODE_PRIVATE);
        // With no stored authorisation date, the default string is shown.
        String authStr = gSp.getString("authDate", "1970-01-01");
        tvAuthDate.setText(authStr);
        tvSysID.setText(WorkActivity.model + ": " + WorkActivity.gSerialNumber);

        gSysLanguageAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setGravity(Gravity.CENTER);
                v.setTextSize(30);
                // The chosen row gets colors[2]; any other row uses its parity, e.g. unselected
                // position 3 gives 3 % 2 = 1 and colors[1].
                int color = 2;
                if (gCurLanguage != position)
                    color = position % 2;

                v.setBackgroundColor(colors[color]);
                return v;
            }
        };

        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gCurLanguage = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The position of each entry is the number saved as "sysLanguage" and compared with
        // SysPara.gSysLanguage, so reordering the list changes the meaning of stored values.
        gLanguages.add("中文");
        gLanguages.add("English");
        gLanguages.add("ئۇيغۇر تىلى ");
        gLanguages.add("русский");
        gLanguages.add("Türkçe");

        // The adapter and its data are set before setSelection so that SysPara.gSysLanguage
        // indexes an existing row; gCurLanguage is filled in when the listener reports that
        // selection.
        spLanguage.setAdapter(gSysLanguageAdapter);
        gSysLanguageAdapter.setDatas(gLanguages);
        spLanguage.setSelection(SysPara.gSysLanguage);

        gHasCamrea = SysPara.gHasCamera;
        if (gHasCamrea)
            btCamera.setBackground(ContextCompat.getDrawable(context, R.drawable.bt_enable));
        else
            btCamera.setBackground(ContextCompat.getDrawable(context, R.drawable.bt_disable));

        if (SysPara.gIsAudio)
            btAudio.setBackground(ContextCompat.getDrawable(context, R.drawable.bt_enable));
        else
            btAudio.setBackground(ContextCompat.getDrawable(context, R.drawable.bt_disable));

        // The internal-radio title and switch are shown only for gIsSpring devices and are removed
        // from layout otherwise.
        if (WorkActivity.gIsSpring) {
            gHasInnaRadio = SysPara.gHasInnaRadio;
            if (gHasInnaRadio)
                btInnaRadio.setBackground(ContextCompat.getDrawable(context, R.drawable.bt_enable));
            else
                btInnaRadio.setBackground(ContextCompat.getDrawable(context, R.drawable.bt_disable));
            tvInnaRadioTitle.setVisibility(View.VISIBLE);
            btInnaRadio.setVisibility(View.VISIBLE);
        } else {
            tvInnaRadioTitle.setVisibility(View.GONE);
            btInnaRadio.setVisibility(View.GONE);
        }

        initTimer();

        // Pairs with the unregister in onDestroy, so each instance is registered once for its
        // lifetime.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread; each event overwrites gLoc, so only the latest location is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        gLoc = loc;
        LogUtil.i("eventbus", loc.getUtcTime() + " lon:" + loc.getLon());
    }

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * First run after 1 s, then every 1 s. The task and the timer are cancelled in onDestroy.
     */
    private void initTimer() {
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
    }

    public void btAuthClick(View v) {
        Intent auth = new Intent(this, KeyboardActivity.class);
        startActivity(auth);
    }

    /**
     * A failure to start the screen is shown as a toast with the exception text instead of
     * propagating.
     */
    public void btAboutClick(View v) {
        try {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Preferences are committed synchronously first, then SysPara is updated; the restart flag is
     * only ever set here, never cleared, so a true value from earlier stays. Audio is written from
     * SysPara because btChangeAudio edits it directly, and an audio change never sets the flag.
     */
    public void btSysSetSaveAndBackClick(View v) {
        SharedPreferences.Editor edit = gSp.edit();
        edit.putBoolean("isAudio", SysPara.gIsAudio);
        edit.putBoolean("hasCamera", gHasCamrea);
        edit.putInt("sysLanguage", gCurLanguage);
        edit.putBoolean("innaRadio", gHasInnaRadio);
        edit.commit();

        if (SysPara.gSysLanguage != gCurLanguage) {
            SysPara.gSysLanguage = gCurLanguage;
            WorkActivity.gShouldRestartApp = true;
        }

        if (SysPara.gHasCamera != gHasCamrea) {
            SysPara.gHasCamera = gHasCamrea;
            WorkActivity.gShouldRestartApp = true;
        }

        if (SysPara.gHasInnaRadio != gHasInnaRadio) {
            SysPara.gHasInnaRadio = gHasInnaRadio;
            WorkActivity.gShouldRestartApp = true;
        }

        SystemSettingActivity.this.finish();
    }

    public void btChangeCamera(View v) {
        // XOR with true flips the flag; the image changes but SysPara does not until save.
        gHasCamrea ^= true;
        if (gHasCamrea) {
            btCamera.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.bt_enable)));
        } else {
            btCamera.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.bt_disable)));
        }
    }

    public void btChangeAudio(View v) {
        // Flips SysPara itself, so the in-memory setting changes at once even if the screen closes
        // without saving; only saving persists it.
        SysPara.gIsAudio ^= true;
        if (SysPara.gIsAudio) {
            btAudio.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.bt_enable)));
        } else {
            btAudio.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.bt_disable)));
        }
    }

    public void btEnableInnaRadio(View v) {
        gHasInnaRadio ^= true;
        if (gHasInnaRadio) {
            btInnaRadio.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.bt_enable)));
        } else {
            btInnaRadio.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.bt_disable)));
        }
    }

    /**
     * Closes this screen first, then asks the application object to exit.
     */
    public void btExitProgramClick(View v) {
        finish();
        ShtbApplication.getInstance().exit();
    }

    private void resartApp() {
        Intent intent = new Intent(this, WorkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the task and the timer are cancelled so that neither keeps running after the
        // activity is gone.
        task.cancel();
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shared by the upload click handler and its callbacks; a second upload replaces the
     * reference.
     */
    RoundCornerDialog gAlertDialog;

    public void btGetSystemInformationClick(View v) {
        Intent intent = new Intent(this, SystemInformationActivity.class);
        startActivity(intent);
    }

    public void btUpdateLogClick(View view) {
        // Uploads are refused up front when the network receiver reports no connection.
        if (!NetworkChangeReceiver.gNetWorkIsOK) {
            WorkActivity.showTipDialog(getResources().getString(R.string.network_error), context);
            return;
        }

        File f = new File(WorkActivity.gRecordFilePath);
        LogUtil.i("uploadFile", "filename:" + f.getName());
        // A record file shorter than 10 bytes is handled the same as a missing one.
        if (f.exists() && f.length() >= 10) {
            WorkActivity.startLogRecord();
            View tView = View.inflate(context, R.layout.progress, null);
            gAlertDialog = new RoundCornerDialog(context, 0, 0, tView, R.style.RoundCornerDialog);
            gAlertDialog.show();
            // The dialog cannot be dismissed by tapping outside and routes back-key presses to
            // WorkActivity.keylistener; one of the callbacks below dismisses it.
            gAlertDialog.setCanceledOnTouchOutside(false);
            gAlertDialog.setOnKeyListener(WorkActivity.keylistener);// 监听返回按键
            mProgress = (ProgressBar) tView.findViewById(R.id.progress);
            tvStep = (TextView) tView.findViewById(R.id.tv_step);

            OkHttpUpUtil up = new OkHttpUpUtil(context);
            up.uploadFile("http://sandbox.uploads.example/sandbox-app-api/app/establish/file", f, new HttpUpListener() {
                @Override
                public void onUpFile(long all, long progress) {
                    // Integer percentage, truncated: e.g. all = 2000 and progress = 500 gives 500
                    // * 100 / 2000 = 25.
                    final long resultProcess = progress * 100 / all;
                    LogUtil.i("uploadFile", "total:" + all + " send: " + progress + " progress: " + resultProcess);
                    // Views are touched only inside runOnUiThread; any exception while updating
                    // them is swallowed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The percent sign is passed as an argument so that the format
                                // string holds only the %d and %s placeholders.
                                String stepStr = String.format("Loading %d%s", resultProcess, "%");
                                mProgress.setProgress((int) resultProcess);
                                tvStep.setText(stepStr);
                            } catch (Exception e) {

                            }
                        }
                    }); //UI 更新
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.i("uploadFile", "fail: " + e.getMessage());
                    gAlertDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gAlertDialog.dismiss();
                            WorkActivity.showTipDialog(getResources().getString(R.string.upload_fail), context);
                        }
                    }); //UI 更新
                }

                @Override
                public void onResponse(Call call, String response) {
                    LogUtil.i("uploadFile", "response: " + response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gAlertDialog.dismiss();
                            // Success is decided by searching the raw response text for "code":0
                            // rather than parsing JSON; e.g. a body containing "code":0 shows
                            // success and one containing "code":1 shows failure.
                            if (response.indexOf("\"code\":0") != -1)
                                WorkActivity.showTipDialog(getResources().getString(R.string.upload_successful), context);
                            else
                                WorkActivity.showTipDialog(getResources().getString(R.string.upload_fail), context);
                        }
                    }); //UI 更新
                }
            });
        } else
            WorkActivity.showTipDialog(getResources().getString(R.string.file_not_exist), context);
    }
}

package com.example.gnsslevel.Update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;

import java.io.File;

/**
 * Controller firmware update with a downloaded file (AboutActivity). The caller stops the control
 * timer (WorkActivity.gTimerContorlTriger = false) before calling showDownloadDialog and starts it
 * again when downloadComplete is called with mode 2.
 * The flashing flow itself is not written yet: the file is checked, the user is told that nothing
 * was flashed, and downloadComplete("", 2) is always called so the control timer comes back.
 */
public class UpdateController {
    private static final String TAG = "UpdateController";

    private final Context mContext;
    private final DownloadComplete downloadComplete;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateController(Context context, DownloadComplete downloadComplete) {
        this.mContext = context;
        this.downloadComplete = downloadComplete;
    }

    public void showDownloadDialog(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(path == null ? "" : path);
                if (!file.exists()) {
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.update_file_not_exist), mContext);
                } else {
                    LogUtil.i(TAG, "controller flashing not implemented, nothing sent: " + path);
                    WorkActivity.showTipDialog("暂不支持控制器升级", mContext);
                }
                downloadComplete.onDownloadComplte("", 2);
            }
        });
    }
}

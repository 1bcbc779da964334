/*
 * Downloads an update file over HTTP on a worker thread, shows its progress in a dialog, and then
 * either installs the file as an APK or passes its path to a callback. checkUpdateInfo picks the
 * entry point: an update prompt when isNew is set, a direct download when gAutoDown is set, and
 * otherwise a latest-version tip. The worker writes the shared fields progress and apkFilePath and
 * posts messages to mHandler, which moves the WaveProgress and, on completion, closes the dialog.
 * The static flags gAutoDown and gAPPIsHex must be set before a download starts, because they
 * choose the saved file name and what happens after completion.
 */
package com.example.gnsslevel.Update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.littlejie.circleprogress.WaveProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
    /* 下载中 */
    private static final int DOWN_UPDATE = 1;
    /* 下载完成 */
    private static final int DOWN_OVER = 2;
    private TextView tvStep;


    private String TAG = "DOWNLOAD";
    private Context mContext;
    //进度值
    private int progress;
    //是否取消更新
    private volatile boolean intercept = false;
    //下载url
    public  static String apkUrl = "http://updates.example/sandbox-common-api/app";
    //是否需要更新
    public static boolean isNew;
    //是否需要自动下载
    public static boolean gAutoDown;
    public static boolean gAPPIsHex;
    /**
     * This is static and the download thread reassigns it, so once it holds a .bin name that name
     * stays for later downloads in the same process.
     */
    private static String saveFileName = "base.apk";
    private static String savePath = "/sdcard/updateDemo";
    //保存apk路径
    private static String apkFilePath = "";
    RoundCornerDialog gAlertDialog;
    private WaveProgress mProgress;
    TextView text;

    private Thread downLoadThread;
    private DownloadComplete downloadComplete;
    public UpdateManager(Context context,DownloadComplete downloadComplete) {
        this.mContext = context;
        this.downloadComplete = downloadComplete;

        // Replaces the static default, so downloads are written under the app's external cache
        // directory in update/.
        savePath = mContext.getExternalCacheDir()+"/update/";
    }

    //外部接口
    public void checkUpdateInfo(){
        if (isNew) {
            showUpdateDialog();
        }else{
            if (gAutoDown) {
                showDownloadDialog();
            }else {
                WorkActivity.showTipDialog(mContext.getResources().getString(R.string.cur_is_newest_version), mContext);
            }
        }

    }

    private void showUpdateDialog() {
        //自定义弹出框
        final View view = View.inflate(mContext, R.layout.dialog_two_btn, null);
        final RoundCornerDialog roundCornerDialog = new RoundCornerDialog(mContext, 0, 0, view, R.style.RoundCornerDialog);
        roundCornerDialog.show();
        roundCornerDialog.setCanceledOnTouchOutside(false);
        roundCornerDialog.setOnKeyListener(WorkActivity.keylistener);


        TextView confirm = view.findViewById(R.id.tv_logout_confirm);
        TextView cancel = view.findViewById(R.id.tv_logout_cancel);

        TextView tip = view.findViewById(R.id.tv_message);

        tip.setText(mContext.getResources().getString(R.string.pls_downloade));

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏当前对话框
                roundCornerDialog.dismiss();
                //下载新版APK
               showDownloadDialog();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏当前对话框
                roundCornerDialog.dismiss();
            }
        });
    }

    private void showDownloadDialog(){
        // The worker starts first; mProgress and gAlertDialog, which mHandler uses, are assigned
        // in the rest of this method.
        downloadApk();

        //自定义弹出框
        final View view = View.inflate(mContext, R.layout.download_progress, null);
        gAlertDialog = new RoundCornerDialog(mContext, 0, 0, view, R.style.RoundCornerDialog);
        gAlertDialog.show();
        gAlertDialog.setCanceledOnTouchOutside(false);
        gAlertDialog.setOnKeyListener(WorkActivity.keylistener);


        mProgress = view.findViewById(R.id.progress);
        mProgress.setMaxValue(100);


        TextView cancel = view.findViewById(R.id.tv_download_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏当前对话框
                gAlertDialog.dismiss();
                // Cancelling only sets the flag: the worker leaves the loop at its next check and
                // closes the streams. DOWN_OVER is then not sent unless the read already in
                // progress was the last one, so neither install nor callback follows.
                intercept = true;
            }
        });

    }


    /**
     * 下载apk
     */
    private void downloadApk() {
        // Cleared here so that a download can run again after an earlier cancel.
        intercept = false;
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }
    /**
     * 下载文件线程
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.connect();
                long length = 0;
                if(conn.getResponseCode()!= HttpURLConnection.HTTP_OK){
                    LogUtil.e(TAG,"请求url失败");
                }else{
                    LogUtil.i(TAG,"ok");
                }
                InputStream is = conn.getInputStream();
                length = conn.getContentLength();
                LogUtil.i(TAG,"数据长度："+length);
                File file = new File(savePath);
                file.mkdirs();
               // gAutoDown gives loader.bin and is cleared so the next check takes the normal
               // path; otherwise gAPPIsHex gives base.bin, and failing both the previous name is
               // kept.
               if (gAutoDown) {
                   saveFileName = "loader.bin";
                   gAutoDown = false;
               }else{
                   if (gAPPIsHex) {
                       saveFileName = "base.bin";
                   }
               }
                FileOutputStream fos = new FileOutputStream(file.getAbsolutePath()+"/"+saveFileName);
                // Stored in a field so that mHandler can find the file once DOWN_OVER arrives.
                apkFilePath =  file.getAbsolutePath()+"/"+saveFileName;
                long downloaded = 0;
                //缓存
                byte buf[] = new byte[1024];
                int numread = 0;
                //写入到文件中，点击暂停时取消下载
                while(!intercept){
                    numread = is.read(buf); //numread为一次读取数据<=1024
                    LogUtil.i(TAG,"numreadLength"+numread);
                    // Progress is a percentage of Content-Length: 51200 bytes of 204800 gives
                    // 51200*100/204800 = 25. Multiplying in long before dividing keeps the integer
                    // result from collapsing to 0.
                    downloaded += numread;
                    //计算进度条的比例
                    progress = (int) ((downloaded*100) / length);
                    //更新进度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // read returns -1 at end of stream, so completion is signalled here and the
                    // loop ends before any write.
                    if(numread<=0){
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    //写入
                    fos.write(buf,0,numread);
                }

                //关闭流
               fos.close();
               is.close();

            }catch(Exception e){
                LogUtil.e(TAG,"错误："+e.getMessage());
            }
        }
    };

    /*更新进度条*/
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // DOWN_UPDATE reads the progress field last written by the worker thread, so several
            // updates sent in quick succession may show the same value.
            switch (msg.what){
                case DOWN_UPDATE :
                    LogUtil.i(TAG,"progress："+progress);
                    mProgress.setValue(progress);
                    break;
                case DOWN_OVER:
                    gAlertDialog.dismiss();
                    // gAPPIsHex chooses between passing the file to the DownloadComplete callback
                    // with type 1 and installing it as an APK.
                    if (gAPPIsHex) {
                        downloadComplete.onDownloadComplte(apkFilePath,1);
                    }else{
                        installAPK(apkFilePath);
                    }

                    break;
                default:
                    break;
            }
        };
    };

    private void installAPK(String path) {
        File apkFile = new File(path);
        LogUtil.i(TAG,"apk name "+path);
        // Returns without any notice when the file does not exist.
        if(!apkFile.exists()){
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is added because mContext need not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 由于没有在Activity环境下启动Activity,设置此标签
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
            LogUtil.i(TAG,"more than 7.0");
            uri = FileProvider.getUriForFile(mContext, "com.example.gnsslevel.MyFileProvider",
                    new File(apkFile.toString()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }else{
            uri = Uri.parse("file://" + apkFile.toString());
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        mContext.startActivity(intent);
    }

}

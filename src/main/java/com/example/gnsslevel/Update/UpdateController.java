package com.example.gnsslevel.Update;

import android.content.Context;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.Activity.WorkDevices;
import com.example.gnsslevel.Util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Controller firmware update with a downloaded file (AboutActivity). The caller stops the control
 * timer (WorkActivity.gTimerContorlTriger = false) before calling showDownloadDialog and starts it
 * again when downloadComplete is called with mode 2.
 * The dialog, its messages and the end (downloadComplete("", 2)) are UpdateUMBoard's; the steps are
 * those its controller error codes name, over the controller link (WorkDevices: the frames and the
 * reply 0x105 that sets gReplyResult and gReplyId): switch to the bootloader, set the image info,
 * erase, write the image 8 bytes a request, switch back to the application.
 */
public class UpdateController extends UpdateUMBoard {
    private static final String TAG = "UpdateController";

    /** The controller's last update reply: the request's id (-1 none yet) and 1 ok / 2 error. */
    public static volatile int gReplyId = -1;
    public static volatile int gReplyResult = 0;

    /** Construct on the UI thread (UpdateUMBoard's Handler). */
    public UpdateController(Context context, DownloadComplete downloadComplete) {
        super(context, downloadComplete);
    }

    @Override
    void updateHex() {
        new Thread(flashRunnable).start();
    }

    private final Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                File file = new File(hexFilePath);
                if (!file.exists()) {
                    mHandler.sendEmptyMessage(FILE_NOTEXIST);
                    return;
                }
                byte[] image = new byte[(int) file.length()];
                DataInputStream input = new DataInputStream(new FileInputStream(file));
                input.readFully(image);
                input.close();
                int size = image.length;
                int crc = UpdateGNSSBoard.crc16_ccitt(image, 0, size);

                step("切换bootloader...");
                if (!request(WorkDevices.CAN_BOOTLOADER, CHANGE_BOOTLOADER_ERROR, 3000)) {
                    return;
                }
                step("设置固件信息...");
                if (!request(WorkDevices.CAN_IMAGE_INFO, SET_BININFO_ERROR, 1000, (byte) (size >> 24), (byte) (size >> 16),
                        (byte) (size >> 8), (byte) size, (byte) (crc >> 8), (byte) crc)) {
                    return;
                }
                step("擦除...");
                if (!request(WorkDevices.CAN_ERASE, ERASE_SECTOR_ERROR, 10000)) {
                    return;
                }
                for (int off = 0; off < size; off += 8) {
                    int end = Math.min(size, off + 8);
                    if (!request(WorkDevices.CAN_WRITE, WRITE_BINDATA_ERROR, 1000, Arrays.copyOfRange(image, off, end))) {
                        return;
                    }
                    progress = (int) (end * 100L / size);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                }
                step("切换app程序...");
                if (!request(WorkDevices.CAN_APPLICATION, CHANGE_APP_ERROR, 3000)) {
                    return;
                }
                // the main screen asks the controller for its (new) identity once its timer runs again
                WorkActivity.gControllerVersion = null;
                mHandler.sendEmptyMessage(DOWN_OVER);
            } catch (Exception e) {
                LogUtil.e(TAG, "错误：" + e.getMessage());
                mHandler.sendEmptyMessage(FILE_NOTEXIST);
            }
        }
    };

    private void step(String title) {
        gCurStep = title;
        mHandler.sendEmptyMessage(REFRESH_TITLE);
    }

    // Sends one request and waits up to timeoutMs for its reply; without an ok the step's error is shown.
    private boolean request(int id, int error, long timeoutMs, byte... data) throws InterruptedException {
        gReplyId = -1;
        WorkDevices.sendCan(id, data);
        long end = System.currentTimeMillis() + timeoutMs;
        while (gReplyId != id && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        if (gReplyId == id && gReplyResult == 1) {
            return true;
        }
        LogUtil.i(TAG, String.format("request 0x%X: no ok", id));
        mHandler.sendEmptyMessage(error);
        return false;
    }
}

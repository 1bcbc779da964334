package com.example.gnsslevel.Update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;

import java.io.File;

/**
 * Shared state of the GNSS board update and the UB482 updater.
 * The static flags are the hand-over between the receiver port listener and the flashing threads
 * (UpdateUMBoard): an updater sets a gCheck… flag while it waits for a reply, the port listener
 * sets the matching …IsOk / gGetArrow / gHasGetAckId + real_ack_id when the reply arrives. They
 * are volatile because the updaters poll them from their own thread.
 * The UB482 flashing flow itself is not written yet: showDownloadDialog checks the file, tells
 * the user and reports the end through the DownloadComplete.
 */
public class UpdateGNSSBoard {
    private static final String TAG = "UpdateGNSSBoard";

    /** Set while an update of the board is under way (GNSSInfoActivity). */
    public static volatile boolean gStartUpdateGNSSBoard = false;
    /** Set when a "versiona" reply is wanted; gGnssBoardVersion receives it. */
    public static volatile boolean gGetBoardVersion = false;
    /** The board's version reply, "" until one arrived (read with indexOf, so never null). */
    public static volatile String gGnssBoardVersion = "";

    public static volatile boolean gCheckUnlogResponse = false;
    public static volatile boolean gUnlogResponseIsOk = false;
    public static volatile boolean gCheckRestResponse = false;
    public static volatile boolean gResetResponseIsOk = false;
    public static volatile boolean gCheckEnterDownloadResponse = false;
    public static volatile boolean gEnterDownloadIsOk = false;
    /** Set while an XMODEM transfer runs; each reply byte goes to real_ack_id + gHasGetAckId. */
    public static volatile boolean gStartSendData = false;
    public static volatile boolean gHasGetAckId = false;
    public static volatile byte real_ack_id = 0;
    /** Set while waiting for the loader prompt; gGetArrow when it arrived. */
    public static volatile boolean gCheckArrow = false;
    public static volatile boolean gGetArrow = false;

    private final Context mContext;
    private final DownloadComplete downloadComplete;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateGNSSBoard(Context context, DownloadComplete downloadComplete) {
        this.mContext = context;
        this.downloadComplete = downloadComplete;
    }

    /**
     * UB482 update with the downloaded file. The flashing flow is a later job: for now the file
     * is checked, the user is told that nothing was flashed, and downloadComplete is called with
     * ("", 2) so the caller restores its normal state. Runs on the main thread.
     */
    public void showDownloadDialog(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(path == null ? "" : path);
                if (!file.exists()) {
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.update_file_not_exist), mContext);
                } else {
                    LogUtil.i(TAG, "UB482 flashing not implemented, nothing sent: " + path);
                    WorkActivity.showTipDialog("暂不支持此板卡升级", mContext);
                }
                gStartUpdateGNSSBoard = false;
                downloadComplete.onDownloadComplte("", 2);
            }
        });
    }

    /**
     * CRC-16/XMODEM (CCITT polynomial 0x1021, initial value 0, no reflection) over len bytes from
     * offset, as XMODEM-1K in 'C' mode uses. "123456789" gives 0x31C3.
     */
    public static int crc16_ccitt(byte[] buf, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * Upper-case hex, two digits per byte, no separators: {0x02, 0xFE} gives "02FE".
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        char[] hex = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hex[(b >> 4) & 0x0F]).append(hex[b & 0x0F]);
        }
        return sb.toString();
    }
}

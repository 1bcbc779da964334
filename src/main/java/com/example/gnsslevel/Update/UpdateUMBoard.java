/*
 * Runs a five-step firmware update of a GNSS board over the serial port on a worker thread, while
 * a modal progress dialog tracks it. The worker sends serial commands through WorkActivity. It
 * polls static flags on UpdateGNSSBoard that it raises to request a check and clears once it uses
 * a reply; because this code only clears them, something else must set them while the worker
 * waits. Each step posts its own message to mHandler before it starts and a failure code if it
 * fails, then returns. The handler updates or closes the dialog, and only DOWN_OVER reports to the
 * DownloadComplete callback.
 */
package com.example.gnsslevel.Update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Each instance keeps one dialog, one worker thread and one handler, but hexFilePath is static, so
 * all instances share the last path passed to showDownloadDialog.
 */
public class UpdateUMBoard {

    private String TAG = "UpdateGNSSBoard";

    private DownloadComplete downloadComplete;
    /**
     * CAN_SUCCESS and SUCCESS both hold 0, so the worker can compare any step result with either
     * one.
     */
    private final int CAN_SUCCESS = 0;               //命令执行成功
    private final int SUCCESS = 0;                   //命令执行成功
    /**
     * Values 1 to 21 are the message codes sent to mHandler, and each is distinct because
     * handleMessage switches on them.
     */
    static final int FILE_NOTEXIST          = 1;
    //MPU升级接口错误码
    static final int ERASE_SECTOR_ERROR     = 2;    /// 擦除扇区错误
    static final int CHANGE_BOOTLOADER_ERROR= 3;    /// 切bootloader模式错误

    static final int SET_BININFO_ERROR      = 4;    /// 设置bin文件信息错误
    static final int WRITE_BINDATA_ERROR    = 5;    /// 写入bin文件数据错误

    static final int CHANGE_APP_ERROR       = 6;    /// 切app程序错误
    static final int DOWN_UPDATE            = 7;    // 下载更新
    static final int DOWN_OVER              = 8;    // 下载结束
    static final int REFRESH_TITLE          = 9;    // 刷新当前步骤

    private static final int RESET_BOARD            = 10;   // 重启板卡
    private static final int RESET_BOARD_FAIL       = 11;   // 重启板卡错误
    private static final int ENTER_DOWNLOAD_MODE    = 12;   // 进入下载模式
    private static final int ENTER_DOWNLOAD_MODE_FAIL = 13;   // 进入下载模式失败
    private static final int DOWNLOADER_LOADER      = 14;   // 下载loader
    private static final int DOWNLOADER_LOADER_FAIL = 15;
    private static final int ENTER_FIRAMWARE_MODE   = 16;   // 进入下载固件模式
    private static final int ENTER_FIRAMWARE_MODE_FAIL   = 17;
    private static final int DOWNLOADER_FIRAMWARE   = 18;   // 下载固件模式
    private static final int DOWNLOADER_FIRAMWARE_FAIL   = 19;
    private static final int RUN_NEW_FIRAMWARE      = 20;   // 重启运行新固件
    private static final int RUN_NEW_FIRAMWARE_FAIL = 21;

    // 升级错误
    private final int ERROR_AUTO_RESET_TIMEOUT = -302;              //等待自动复位超时
    /**
     * These negative codes, like the XMODEM codes below, are only compared against 0 by the
     * worker, so their exact values never reach the dialog.
     */
    private final int ERROR_ENTER_DOWNLOAD_MODEM_TIMEOUT = -304;    //接入模块为下载模式超时
    private final int ERROR_ENTER_DOWNLOAD_FIRMWARE_TIMEOUT = -306;  //模块升级固件超时

    // 板卡响应命令
    private final String UPDATE_IMAGE = "2\r\n";
    /**
     * Both loader commands end in CR LF and are sent only after communicate_with_loader sees the
     * prompt flag.
     */
    private final String RESET_BOARD_ORDER = "6\r\n";

    /**
     * Counts loop passes, not time: enter_download_modem sleeps 50 ms on each pass, while
     * communicate_with_loader counts to the same limit with no sleep.
     */
    private final int ENTER_DOWNLOAD_MODEM_TIMEOUT = 900000;       /* 接入模块为下载模式超时次数 */

    RoundCornerDialog gAlertDialog;

    private ProgressBar mProgress;
    private TextView tvStep;
    String gCurStep;
    /**
     * Written by xmodem_send on the worker thread and read by the DOWN_UPDATE case on the
     * handler's thread; xmodem_send clamps it so it never exceeds 100.
     */
    int progress;
    private Context mContext;
    /**
     * Static and read by the worker when it starts, so it must be set before updateHex is called.
     */
    static String hexFilePath = "";
    private Thread updateHexThread;

    /**
     * Stores the context used to inflate and show dialogs and the callback that DOWN_OVER calls;
     * nothing starts until showDownloadDialog.
     */
    public UpdateUMBoard(Context ctx, DownloadComplete dc)
    {
        mContext = ctx;
        downloadComplete = dc;
    }

    public void showDownloadDialog(String path) {

        // Set before updateHex, so the new thread reads this path and not an earlier one.
        hexFilePath = path;

        // 启动升级线程
        updateHex();

        // 给下载对话框增加进度条
        View v = View.inflate(mContext, R.layout.progress, null);

        // The dialog wraps the inflated progress layout; the handler later dismisses it on
        // DOWN_OVER and on each failure code.
        gAlertDialog = new RoundCornerDialog(mContext, 0, 0, v,R.style.RoundCornerDialog);
        gAlertDialog.show();
        // 设置对话框不能结束
        gAlertDialog.setCanceledOnTouchOutside(false);
        // Touches outside are kept from closing it, and its key events go to WorkActivity's shared
        // listener.
        gAlertDialog.setOnKeyListener(WorkActivity.keylistener);
        // 获取进度条控件
        mProgress = v.findViewById(R.id.progress);
        tvStep = v.findViewById(R.id.tv_step);
    }

    // UpdateController runs its own steps here, with this dialog and mHandler
    void updateHex()
    {
        // Each call starts a new thread that runs updateHexRunnable once.
        updateHexThread = new Thread(updateHexRunnable);
        updateHexThread.start();
    }

    /**
     * Runs the steps strictly in order, because each needs the board state left by the one before:
     * reset, download mode, loader command, file transfer, restart command. A failed step posts
     * its failure code and returns, so later steps never run; an exception from any step ends the
     * run in the catch, which only logs it.
     */
    private Runnable updateHexRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtil.i(TAG, "start to update:");

            try
            {
                int nPosition = hexFilePath.lastIndexOf("/");
                // The full path is used to open the file.
                String strFirmwareFileName = hexFilePath;
                LogUtil.i(TAG, "frim path: " + strFirmwareFileName);

                // 第一步， unlog 和 重启板卡
                LogUtil.i(TAG, "重启板卡");
                // Each step posts its start code first, so the dialog shows that step's text while
                // the worker blocks in it.
                mHandler.sendEmptyMessage(RESET_BOARD);
                // Each phase of do_reset can block for about 10 s before it reports a timeout.
                if(do_reset() != CAN_SUCCESS)
                {
                    mHandler.sendEmptyMessage(RESET_BOARD_FAIL);        // 升级失败
                    return;
                }
                // 第二步， 切模块为下载模式
                mHandler.sendEmptyMessage(ENTER_DOWNLOAD_MODE);
                if(enter_download_modem() != SUCCESS)
                {
                    mHandler.sendEmptyMessage(ENTER_DOWNLOAD_MODE_FAIL);
                    return;
                }
                LogUtil.i(TAG, "进入下载模式");

                // 第三步，进入下载固件模式
                mHandler.sendEmptyMessage(ENTER_FIRAMWARE_MODE);
                // Sends UPDATE_IMAGE only once the loader prompt flag is seen.
                if(communicate_with_loader(UPDATE_IMAGE) != SUCCESS)
                {
                    mHandler.sendEmptyMessage(ENTER_FIRAMWARE_MODE_FAIL);
                    return;
                }

                // 第四步，下载固件
                mHandler.sendEmptyMessage(DOWNLOADER_FIRAMWARE);
                File firmwareFile = new File(strFirmwareFileName);
                // The file is checked only after the board is already in the loader, so a missing
                // file fails at step four with FILE_NOTEXIST.
                if (!firmwareFile.exists()) {
                    mHandler.sendEmptyMessage(FILE_NOTEXIST);
                    return;
                }
                // Total byte count, used as the denominator of the progress percentage in
                // xmodem_send.
                long file_size = firmwareFile.length();

                InputStream is = new FileInputStream(firmwareFile);
                DataInputStream input = new DataInputStream(is);

                // Blocks until the last block is acknowledged and EOT is sent, or until an error
                // count or an exception ends the transfer.
                if(xmodem_send(input, file_size) != SUCCESS)
                {
                    mHandler.sendEmptyMessage(DOWNLOADER_FIRAMWARE_FAIL);
                    input.close();
                    return;
                }

                // 第五步，重启板卡，运行新固件
                mHandler.sendEmptyMessage(RUN_NEW_FIRAMWARE);
                // The same wait-for-prompt-then-send as step three, now sending RESET_BOARD_ORDER.
                if(communicate_with_loader(RESET_BOARD_ORDER) != SUCCESS)
                {
                    mHandler.sendEmptyMessage(RUN_NEW_FIRAMWARE_FAIL);
                    input.close();
                    return;
                }

                input.close();
                is.close();

                // Reached only when all five steps return 0; the handler then reports success and
                // calls the callback.
                mHandler.sendEmptyMessage(DOWN_OVER);

            } catch (Exception e) {
                Log.i(TAG,"错误："+e.getMessage());
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates this object; its view updates need that thread to be the UI thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 下载中
                case DOWN_UPDATE:
                    // Shows the value of progress when the message is handled, not when it was
                    // posted.
                    mProgress.setProgress(progress);
                    tvStep.setText("下载中... " + progress + "%");
                    break;
                case REFRESH_TITLE:
                    tvStep.setText(gCurStep);
                    break;
                // 下载结束
                case DOWN_OVER:
                    // Success path: show a tip, close the dialog, then call the callback with an
                    // empty string and 2.
                    WorkActivity.showTipDialog("升级完成", mContext);
                    gAlertDialog.dismiss();

                    downloadComplete.onDownloadComplte("",2);
                    break;
                case RESET_BOARD:
                    tvStep.setText("重启板卡...");
                    break;
                case RESET_BOARD_FAIL:
                    // Each failure case shows a tip and dismisses the dialog, and none of them
                    // calls downloadComplete.
                    WorkActivity.showTipDialog("重启板卡失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                case ENTER_DOWNLOAD_MODE:
                    tvStep.setText("进入下载模式...");
                    break;
                case ENTER_DOWNLOAD_MODE_FAIL:
                    WorkActivity.showTipDialog("进入下载模式失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                case DOWNLOADER_LOADER:
                    tvStep.setText("下载loader...");
                    break;
                case DOWNLOADER_LOADER_FAIL:
                    WorkActivity.showTipDialog("下载loader失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                case ENTER_FIRAMWARE_MODE:
                    tvStep.setText("进入下载固件模式...");
                    break;
                case ENTER_FIRAMWARE_MODE_FAIL:
                    WorkActivity.showTipDialog("进入下载固件模式失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                case DOWNLOADER_FIRAMWARE:
                    tvStep.setText("下载固件...");
                    break;
                case DOWNLOADER_FIRAMWARE_FAIL:
                    WorkActivity.showTipDialog("下载固件失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                case RUN_NEW_FIRAMWARE:
                    tvStep.setText("重启运行新固件...");
                    break;
                case RUN_NEW_FIRAMWARE_FAIL:
                    WorkActivity.showTipDialog("重启运行新固件失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                // 切bootloader模式错误
                case CHANGE_BOOTLOADER_ERROR:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.fail_to_change_to_bootloader), mContext);
                    gAlertDialog.dismiss();
                    break;
                // 设置bin文件信息错误
                case SET_BININFO_ERROR:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.fail_to_set_send_message),mContext);
                    gAlertDialog.dismiss();
                    break;
                case ERASE_SECTOR_ERROR:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.erase_flast_failed), mContext);
                    gAlertDialog.dismiss();
                    break;
                // 写入bin文件数据错误
                case WRITE_BINDATA_ERROR:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.fail_to_write_file), mContext);
                    gAlertDialog.dismiss();
                    break;
                case CHANGE_APP_ERROR:
                    WorkActivity.showTipDialog("切换app程序失败", mContext);
                    gAlertDialog.dismiss();
                    break;
                case FILE_NOTEXIST:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.update_file_not_exist), mContext);
                    gAlertDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caps on NAK resends and on unexpected reply bytes in xmodem_send; these are counts, not
     * milliseconds.
     */
    private final int TIMEOUT = 10000;
    /**
     * XMODEM control bytes: STX marks a 1024-byte block, EOT ends the transfer, ACK and NAK accept
     * or reject a frame.
     */
    private final byte ACK = 0x06;
    private final byte NAK = 0x15;
    private final byte STX = 0x02;
    private final byte EOT = 0x04;
    private final byte CAN = 0x18;
    private final int BLOCKSIZE = 1024;
    /**
     * Three header bytes plus two CRC bytes, so each frame is 1029 bytes long.
     */
    private final int XMODEM_ADD_SIZE = 5;
    private final int ERROR_XMODEM_TIMEOUT = -201;
    private final int ERROR_SERIAL_WRITE = -202;
    private final int ERROR_XMODEM_ILLEGAL_CHAR = -203;
    private final int ERROR_XMODEM_CANCEL = -204;

    /*
    函数功能：发送unlogall和freset命令，等待板卡回复
    返回值：成功返回SUCCESS，超时返回ERROR_AUTO_RESET_TIMEOUT
    */
    private int do_reset()
    {
        // Each pass sends, checks the flag, sleeps 50 ms and counts; passes continue while the
        // count is 200 or less, so the timeout comes after 201 sends, about 10 s.
        int unlog_cnt = 0;
        // Raised to ask for the unlog reply to be watched; this method lowers it only on the
        // timeout path.
        UpdateGNSSBoard.gCheckUnlogResponse = true;

        while(true)
        {
            WorkActivity.serialPortSendData("unlogall\r\n".getBytes());
            LogUtil.i(TAG, "unlogall\r\n");

            // The flag is read right after a send, so a reply seen here may answer an earlier send
            // in the loop.
            if(UpdateGNSSBoard.gUnlogResponseIsOk)
            {
                // Cleared on use, so a later run does not see this reply.
                UpdateGNSSBoard.gUnlogResponseIsOk = false;
                LogUtil.i(TAG, "unlog ok!");
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            unlog_cnt++;
            if(unlog_cnt <= 200)
            {
                continue;
            }

            LogUtil.i(TAG, "unlog error");
            UpdateGNSSBoard.gCheckUnlogResponse = false;
            return ERROR_AUTO_RESET_TIMEOUT;
        }

        // 判断接收到的重启板卡命令回复
        int reset_cnt = 0;
        // The same pattern for freset: up to 201 sends 50 ms apart, then ERROR_AUTO_RESET_TIMEOUT.
        UpdateGNSSBoard.gCheckRestResponse = true;
        while(true)
        {
            WorkActivity.serialPortSendData("freset\r\n".getBytes());
            LogUtil.i(TAG, "freset\r\n");

            if(UpdateGNSSBoard.gResetResponseIsOk)
            {
                UpdateGNSSBoard.gResetResponseIsOk = false;
                LogUtil.i(TAG, "reset ok!");
                return SUCCESS;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            reset_cnt++;
            if(reset_cnt <= 200)
            {
                continue;
            }
            break;
        }

        LogUtil.i(TAG, "reset error");
        UpdateGNSSBoard.gCheckRestResponse = false;
        return ERROR_AUTO_RESET_TIMEOUT;
    }


    /*
    函数功能：循环发送T@T@，等待模块进入下载模式
    返回值：成功返回SUCCESS，超时返回ERROR_ENTER_DOWNLOAD_MODEM_TIMEOUT
    */
    private int enter_download_modem()
    {
        int cnt = 0;
        // Unlike do_reset, the flag is checked before the send, so a reply already flagged returns
        // SUCCESS without sending T@T@.
        UpdateGNSSBoard.gCheckEnterDownloadResponse = true;

        while(true)
        {
            /* 判断是否进入下载模式 */
            if(UpdateGNSSBoard.gEnterDownloadIsOk)
            {
                UpdateGNSSBoard.gEnterDownloadIsOk = false;
                LogUtil.i(TAG, "enter download mode ok!");
                return SUCCESS;
            }
            /* 发送进入下载模式命令 */
            WorkActivity.serialPortSendData("T@T@".getBytes());
            LogUtil.i(TAG, "T@T@");

            // An interrupt is swallowed here, so it cuts one wait short but does not end the loop.
            try {
                Thread.sleep(50);
            } catch (Exception e) {

            }

            cnt++;
            // Counts 1 to 900000 continue, so the loop gives up after 900001 sends.
            if(cnt <= ENTER_DOWNLOAD_MODEM_TIMEOUT)
            {
                continue;
            }
            else
            {
                break;
            }
        }

        LogUtil.i(TAG, "enter download mode error");
        UpdateGNSSBoard.gCheckEnterDownloadResponse = false;
        return ERROR_ENTER_DOWNLOAD_MODEM_TIMEOUT;
    }


    /*
    函数功能：发送数据帧
    参数：
    [IN]buff：待发送数据区域
    [IN]len：数据区域长度
    [IN]number：包序号
    返回值：

        | STX | NUM | ~NUM | 1024 bytes DATA | CRC16 |
        |  1  |  1  |  1   |      1024       |   2   |

        不足1024字节的部分以0x1A填充。
     */
    private void sendframe(byte[] buff, int len, byte number) {
        // Layout: STX at 0, block number at 1, its complement at 2, data at 3 to 1026, CRC at 1027
        // and 1028.
        byte[] frame = new byte[BLOCKSIZE + XMODEM_ADD_SIZE];      // 3 + 1024 + 2
        frame[0] = STX;
        frame[1] = number;
        // For number 1 this byte is 0xFE, so the receiver can check the number against its
        // complement.
        frame[2] = (byte) ~number;

        // A short last block, say len 100, fills 3 to 102 with data and 103 to 1026 with 0x1A. len
        // comes from a read of at most 1024 bytes, so it never exceeds BLOCKSIZE.
        if (len < BLOCKSIZE)
        {
            System.arraycopy(buff, 0, frame, 3, len);
            for (int i = len; i < BLOCKSIZE; i++)
            {
                frame[3 + i] = (byte) 0x1A;
            }
        } else {
            System.arraycopy(buff, 0, frame, 3, len);

        }

        // The CRC covers only the 1024 data bytes from offset 3, padding included, and not the
        // header.
        int crc = UpdateGNSSBoard.crc16_ccitt(frame, 3, BLOCKSIZE);

        // The CRC is sent high byte first.
        frame[1027] = (byte) (crc >> 8);
        frame[1028] = (byte) (crc & 0xFF);
        LogUtil.i(TAG, UpdateGNSSBoard.ByteArrayToHexString(frame));
        WorkActivity.serialPortSendData(frame);
    }

    /*
    函数功能：以XMODEM-1K协议发送固件文件
    参数：
    [in/out]firefile: 文件指针
    [in]file_size 文件长度
    返回值：成功返回CAN_SUCCESS，失败返回错误码
    */
    private int xmodem_send(DataInputStream firefile, long file_size) {
        // A reply left in the slot by the last transfer (the ACK of its EOT can arrive before that
        // transfer clears gStartSendData) answers nothing here.
        UpdateGNSSBoard.gHasGetAckId = false;
        // Raised for the length of the transfer; each return inside the loop lowers it again.
        UpdateGNSSBoard.gStartSendData = true;

        // Holds the block in flight, so a NAK can resend it unchanged until the next ACK reads
        // over it.
        final byte[] block = new byte[1024];

        try {
            // The first block is read before any reply, so it is ready when the receiver's 'C'
            // arrives; filelen counts only the blocks sent after it.
            int len = firefile.read(block, 0, 1024);
            long filelen = 0;
            int frame_number = 0;
            // Both counters reset on each ACK, so the caps apply per block, not per file.
            int illegal_cnt = 0;
            int timeout_cnt = 0;

            while (true)
            {
                byte ret = 0;
                // Busy-polls with no sleep. Each reply is taken once and its flag cleared, and a
                // reply byte of 0 is treated as no reply.
                if(UpdateGNSSBoard.gHasGetAckId)
                {
                    UpdateGNSSBoard.gHasGetAckId = false;
                    ret = UpdateGNSSBoard.real_ack_id;
                }

                /* 接收到应答字符 */
                if (ret != 0)
                {
                    switch(ret)
                    {
                        /**
                         * 数据接收端显示一个大写的文字字符 C(即0x43)，以启动CRC校验。
                         */
                        case 'C':
                        {
                            // 发送第一包数据
                            sendframe(block, len, (byte) 1);
                            // Set to 1 so that a NAK from here on resends this frame.
                            frame_number = 1;
                        }
                        break;
                        /*接收端返回ACK。*/
                        case ACK:
                        {
                            // len is the length of the block just acknowledged; a short one was
                            // the last, so EOT follows. Example: a 2500-byte file sends frames of
                            // 1024, 1024 and 452 bytes, and the ACK of the 452-byte frame lands
                            // here.
                            if (len < BLOCKSIZE)    /// 小于1kbyte 则数据发送完成
                            {
                                // ret equals ACK in this branch, so the body runs once and sends
                                // one EOT.
                                do
                                {
                                    WorkActivity.serialPortSendData(new byte[]{EOT});
                                }
                                while (ret != ACK);

                                UpdateGNSSBoard.gStartSendData = false;
                                // 发送结束包
                                return CAN_SUCCESS;
                            }

                            // The block number is counted on, and the (byte) cast in sendframe's
                            // calls wraps it modulo 256 on the wire: block 256 is sent as 0x00.
                            // Only 0 here means no frame has been sent yet.
                            frame_number = frame_number + 1;
                            len = firefile.read(block, 0, 1024);
                            // Example: a 2048-byte file sends two full frames; the ACK of the
                            // second reads -1, and EOT is sent with no padding frame.
                            if (len < 0)            /// 文件长度为1024的整数倍，已无剩余数据
                            {
                                WorkActivity.serialPortSendData(new byte[]{EOT});
                                UpdateGNSSBoard.gStartSendData = false;
                                return CAN_SUCCESS;
                            }
                            sendframe(block, len, (byte) frame_number);
                            // Adds the bytes of the block just sent, before its ACK arrives.
                            filelen += len;        /// 已发送长度累加
                            illegal_cnt = 0;
                            timeout_cnt = 0;
                        }
                        break;

                        case NAK:   /**< 校验出错，需要重发数据 */
                        {
                            // A NAK that arrives before any frame has been sent is ignored.
                            if(frame_number != 0)
                            {
                                sendframe(block, len, (byte) frame_number);       /// 重新发送
                                // More than 10000 NAKs for one block end the transfer.
                                if (++timeout_cnt > TIMEOUT)
                                {
                                    UpdateGNSSBoard.gStartSendData = false;
                                    return ERROR_XMODEM_TIMEOUT;
                                }
                            }
                        }
                        break;
                        default: {
                            // 接收不合法字符，超过次数跳出
                            if (++illegal_cnt > TIMEOUT)
                            {
                                UpdateGNSSBoard.gStartSendData = false;
                                return ERROR_XMODEM_ILLEGAL_CHAR;
                            }
                        }
                        break;
                    }
                }
                // This runs on every pass of the polling loop, so DOWN_UPDATE is posted only when
                // none is waiting; the UI thread then shows the latest value. For example, filelen
                // 51200 of file_size 102400 gives 50. The clamp holds the value to 100.
                progress = (int) (((float) filelen / file_size) * 100);
                if (progress > 100) {
                    progress = 100;
                }
                if (!mHandler.hasMessages(DOWN_UPDATE)) {
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed read, ends the transfer with ERROR_XMODEM_CANCEL.
            return ERROR_XMODEM_CANCEL;
        }
    }

    /**
     * 等待loader提示符后发送命令
     * @param returnOrder 要发的命令字符串
     * @return 成功返回CAN_SUCCESS，超时返回ERROR_ENTER_DOWNLOAD_FIRMWARE_TIMEOUT
     */
    private int communicate_with_loader(String returnOrder)
    {
        int cnt  = 0;
        // Raised to ask for the loader prompt to be watched; this method lowers it only on
        // timeout.
        UpdateGNSSBoard.gCheckArrow = true;
        String strOrder = returnOrder;

        while(true)
        {
            // The prompt flag is cleared as it is used, so each call needs a fresh prompt; a
            // prompt flagged before the call counts at once.
            if(UpdateGNSSBoard.gGetArrow)
            {
                UpdateGNSSBoard.gGetArrow = false;
                WorkActivity.serialPortSendData(strOrder.getBytes());
                LogUtil.i(TAG, strOrder);
                return CAN_SUCCESS;
            }
            // The loop has no sleep, so the 900000 limit counts passes, each logging cnt, rather
            // than a fixed time.
            cnt++;
            LogUtil.i(TAG, "cnt: " + cnt);

            if (cnt <=  ENTER_DOWNLOAD_MODEM_TIMEOUT)
            {
                continue;
            }
            else
            {
                break;
            }
        }

        UpdateGNSSBoard.gCheckArrow = false;
        return ERROR_ENTER_DOWNLOAD_FIRMWARE_TIMEOUT;
    }
}

package com.example.gnsslevel.Update;

import android.content.Context;

/**
 * Shared state of the GNSS board update and the UB482 updater.
 * The static flags are the hand-over between the receiver port listener and the flashing threads
 * (UpdateUMBoard): an updater sets a gCheck… flag while it waits for a reply, the port listener
 * sets the matching …IsOk / gGetArrow / gHasGetAckId + real_ack_id when the reply arrives. They
 * are volatile because the updaters poll them from their own thread.
 * The UB482 is flashed as its twin the UM482: showDownloadDialog is UpdateUMBoard's (unlogall and
 * freset, "T@T@" to the download mode, "2" at the loader's prompt, the image by XMODEM-1K, "6").
 */
public class UpdateGNSSBoard extends UpdateUMBoard {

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

    /** Construct on the UI thread (UpdateUMBoard's Handler). */
    public UpdateGNSSBoard(Context context, DownloadComplete downloadComplete) {
        super(context, downloadComplete);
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

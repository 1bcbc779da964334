package com.example.gnsslevel.Activity;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.example.gnsslevel.CollectionDataUtil;
import com.example.gnsslevel.FMIMUHelper;
import com.example.gnsslevel.GNSSUtil;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.RadioPara;
import com.example.gnsslevel.SerialPort.SerialPortManager;
import com.example.gnsslevel.SerialPort.SerildataProcess;
import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Update.UpdateController;
import com.example.gnsslevel.Update.UpdateGNSSBoard;
import com.example.gnsslevel.Util.GNSSinfoEventMsg;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.YiyunfuCAN;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main screen's device ports: the GNSS receiver (NMEA through GNSSUtil), the controller (CAN
 * frames through YiyunfuCAN), the inner radio (AT lines) and, for GNSS source 2, the IMU board
 * (FMIMUHelper's frames). WorkActivity chooses the ttys
 * (choosePorts) and opens them once for the session; the readers run on SerialPortManager's
 * threads and hand positions to WorkLevel and to EventBus.
 */
public class WorkDevices {
    private static final String TAG = "workDevices";
    static final int BAUD = 115200;

    private static Port gReceiverPort, gControllerPort, gRadioPort, gImuPort;
    private static Timer gControlTimer;
    private static final Handler gMainHandler = new Handler(Looper.getMainLooper());

    /** Posts an event on EventBus from the main thread, where the screens take it. */
    static void postMain(final Object event) {
        gMainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    /** One device: its own SerialPortManager, used on the tty named like "ttyS3" or "ttyHSL1". */
    static class Port {
        final SerialPortManager manager = new SerialPortManager();
        // SerialPortManager's method suffix: "3" for ttyS3, "SL1" for ttyHSL1, "MT0" for ttyMT0
        final String suffix;

        Port(String tty) {
            suffix = tty.startsWith("ttyMT") ? tty.substring(3) : tty.substring(4);
        }

        private Object call(String name, Class<?> type, Object arg) throws Exception {
            return type == null ? manager.getClass().getMethod(name + suffix).invoke(manager)
                    : manager.getClass().getMethod(name + suffix, type).invoke(manager, arg);
        }

        boolean open(int baud, SerildataProcess listener) {
            try {
                if (!(Boolean) call("openUart", int.class, baud)) {
                    return false;
                }
                call("uartData", SerildataProcess.class, listener);
                return true;
            } catch (Exception e) {
                LogUtil.e(TAG, "open " + suffix + ": " + e);
                return false;
            }
        }

        synchronized void send(byte[] data) {
            try {
                call("sendData2Uart", byte[].class, data);
            } catch (Exception e) {
                LogUtil.e(TAG, "send " + suffix + ": " + e);
            }
        }

        void close() {
            try {
                call("uartData", SerildataProcess.class, null);
                call("closeUart", null, null);
            } catch (Exception e) {
                LogUtil.e(TAG, "close " + suffix + ": " + e);
            }
        }
    }

    private static Port open(String tty, SerildataProcess listener) {
        Port port = new Port(tty);
        return port.open(BAUD, listener) ? port : null;
    }

    /**
     * Opens the ports not open yet (ttys: receiver, controller, inner radio, IMU board; the radio
     * only with SysPara.gHasInnaRadio, the IMU board only with SysPara.gGNSSSource 2) and, with the
     * controller or the radio there, starts the timer that
     * talks to them. Call on the UI thread, since SerialPortManager makes a Handler.
     */
    static synchronized void openPorts(String[] ttys) {
        if (gReceiverPort == null) {
            gReceiverPort = open(ttys[0], receiverListener);
        }
        if (gControllerPort == null) {
            gControllerPort = open(ttys[1], controllerListener);
        }
        if (gRadioPort == null && SysPara.gHasInnaRadio) {
            gRadioPort = open(ttys[2], radioListener);
        }
        if (gImuPort == null && SysPara.gGNSSSource == SysPara.gGnssSourceIsIMU) {
            Port port = new Port(ttys[3]);
            gImu = new FMIMUHelper(Build.DEVICE, port.manager);
            gImuQueue = gImu.new QUEUE_TYPE();
            gImuPacket = gImu.new XBOW_PACKET();
            gE0 = gImu.new dE0_DATA();
            gImuPort = port.open(BAUD, imuListener) ? port : null;
        }
        if (gControlTimer == null && (gControllerPort != null || gRadioPort != null)) {
            gControlTimer = new Timer(true);
            gControlTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    controlTick();
                }
            }, 100, 100);
        }
    }

    //---------------------------------------------------------------------------------------------
    // receiver

    private static final StringBuilder gLine = new StringBuilder();
    private static GNSSUtil gGnssUtil;
    private static boolean gZoneChosen;
    private static final String[] SENTENCES = {"GGA", "VTG", "ZDA", "RMC", "HDT"};
    private static final int[] gSentenceCount = new int[SENTENCES.length];
    private static long gRateSecond;

    static void sendReceiver(byte[] data) {
        Port port = gReceiverPort;
        if (port != null) {
            port.send(data);
        }
    }

    /** A fresh port object at baud. UI thread. */
    static synchronized void resetReceiver(String tty, int baud) {
        if (gReceiverPort != null) {
            gReceiverPort.close();
        }
        Port port = new Port(tty);
        gReceiverPort = port.open(baud, receiverListener) ? port : null;
    }

    // synchronized: after a reset the old port's reader may still hand over its last read
    private static final SerildataProcess receiverListener = new SerildataProcess() {
        @Override
        public synchronized void process(byte[] buf, int size) {
            updateBoardReplies(buf, size);
            for (int i = 0; i < size; i++) {
                char c = (char) (buf[i] & 0xFF);
                if (c == '\n') {
                    String line = gLine.toString().trim();
                    gLine.setLength(0);
                    if (line.length() > 0) {
                        onReceiverLine(line);
                    }
                } else {
                    gLine.append(c);
                }
            }
        }
    };

    private static void onReceiverLine(String line) {
        CollectionDataUtil.writedata(line);
        postMain(new GNSSinfoEventMsg(line));
        if (UpdateGNSSBoard.gGetBoardVersion && line.contains("VERSIONA")) {
            UpdateGNSSBoard.gGnssBoardVersion = line;
            UpdateGNSSBoard.gGetBoardVersion = false;
        }
        if (UpdateGNSSBoard.gCheckUnlogResponse && line.contains("unlogall") && line.contains("OK")) {
            UpdateGNSSBoard.gCheckUnlogResponse = false;
            UpdateGNSSBoard.gUnlogResponseIsOk = true;
        }
        if (UpdateGNSSBoard.gCheckRestResponse && line.contains("freset") && line.contains("OK")) {
            UpdateGNSSBoard.gCheckRestResponse = false;
            UpdateGNSSBoard.gResetResponseIsOk = true;
        }
        if (!line.startsWith("$") || line.length() < 7) {
            return;
        }
        String type = line.substring(3, 6);
        // sentences of each type counted over the last whole second (none after a silent second)
        long second = System.currentTimeMillis() / 1000;
        if (second != gRateSecond) {
            for (int i = 0; i < SENTENCES.length; i++) {
                WorkActivity.gGNSSSentenceRate[i] = second == gRateSecond + 1 ? gSentenceCount[i] : 0;
            }
            Arrays.fill(gSentenceCount, 0);
            gRateSecond = second;
        }
        for (int i = 0; i < SENTENCES.length; i++) {
            if (SENTENCES[i].equals(type)) {
                gSentenceCount[i]++;
            }
        }
        if (gGnssUtil == null) {
            gGnssUtil = new GNSSUtil(WorkActivity.gCurLocationInfo);
        }
        try {
            switch (type) {
                case "GGA":
                    LocationInfo loc = gGnssUtil.parseGPGGA(line);
                    WorkActivity.gGNSSCardIsOk = true;
                    onFix(loc, loc.getStatus() == 4 || loc.getStatus() == 6, loc.getStatus());
                    break;
                case "VTG":
                    gGnssUtil.parseGPVTG(line);
                    break;
                case "RMC":
                case "ZDA":
                    String utc = ("RMC".equals(type) ? gGnssUtil.parseGPRMC(line) : gGnssUtil.parseGPZDA(line)).getUtcTime();
                    // the licence date against the receiver's date (yyyy-MM-dd only), as KeyboardActivity compares them
                    if (utc != null && utc.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                        WorkActivity.gIsSystemValid = utc.substring(0, 10).compareTo(WorkActivity.gAuthDate) < 0;
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "bad sentence " + line + ": " + e);
        }
    }

    // a position (receiver or IMU board): map coordinates, fix, status text (GGA quality), levelling, screens
    private static void onFix(LocationInfo loc, boolean fixed, int quality) {
        double[] xy = GNSSUtil.gauss(loc.getLon(), loc.getLat(), !gZoneChosen);
        gZoneChosen |= loc.getLon() != 0;
        loc.setX(xy[0]);
        loc.setY(xy[1]);
        WorkActivity.gGNSSFixed = fixed;
        WorkActivity.gGnssStatusStr = statusText(quality);
        WorkLevel.onPosition(loc);
        postMain(loc);
    }

    // the fix texts of the sub-screens (FlatBaseHeightActivity's mapping)
    private static String statusText(int status) {
        int id;
        switch (status) {
            case 0:
                id = R.string.gnss_no;
                break;
            case 2:
                id = R.string.gnss_gdps;
                break;
            case 4:
            case 6:
                id = R.string.gnss_fix;
                break;
            case 5:
                id = R.string.gnss_float;
                break;
            default:
                id = R.string.gnss_single;
                break;
        }
        return ShtbApplication.getContext().getResources().getString(id);
    }

    /**
     * Replies for UpdateGNSSBoard / UpdateUMBoard that are not whole lines. The project's own
     * assumption (UpdateGNSSBoard has the flags, not the replies): during an XMODEM transfer the
     * last byte of a read is the board's answer ('C', ACK, NAK); a '>' is the loader's prompt, the
     * first one after "T@T@" confirming the download mode. The line replies ("VERSIONA",
     * "...unlogall...OK", "...freset...OK") are taken in onReceiverLine.
     */
    private static void updateBoardReplies(byte[] buf, int size) {
        if (UpdateGNSSBoard.gStartSendData) {
            UpdateGNSSBoard.real_ack_id = buf[size - 1];
            UpdateGNSSBoard.gHasGetAckId = true;
        }
        if (new String(buf, 0, size).indexOf('>') < 0) {
            return;
        }
        if (UpdateGNSSBoard.gCheckEnterDownloadResponse) {
            UpdateGNSSBoard.gCheckEnterDownloadResponse = false;
            UpdateGNSSBoard.gEnterDownloadIsOk = true;
        } else if (UpdateGNSSBoard.gCheckArrow) {
            UpdateGNSSBoard.gCheckArrow = false;
            UpdateGNSSBoard.gGetArrow = true;
        }
    }

    //---------------------------------------------------------------------------------------------
    // IMU board (GNSS source 2): FMIMUHelper's frames "B5 62", class, id, length (LE), payload,
    // Fletcher-8 check. Which packet carries the position is the project's own assumption: the E0
    // packet, class 0x01 id 0xE0 (ParseE0Data: lon/lat x 10000000, alt cm, gps_status as
    // ValvTestActivity reads source 2's status: 4 DGPS, 5 float, 6 fixed; head degrees, u_km_h).

    static final int IMU_E0 = 0x01E0;
    private static FMIMUHelper gImu;
    private static FMIMUHelper.QUEUE_TYPE gImuQueue;
    private static FMIMUHelper.XBOW_PACKET gImuPacket;
    private static FMIMUHelper.dE0_DATA gE0;

    private static final SerildataProcess imuListener = new SerildataProcess() {
        @Override
        public void process(byte[] buf, int size) {
            for (int i = 0; i < size; i++) {
                if (gImu.AddQueue(buf[i], gImuQueue) == 0) {
                    decodeImu();
                    gImu.AddQueue(buf[i], gImuQueue);
                }
            }
            decodeImu();
        }
    };

    // takes packets until only an incomplete one (or nothing) is left
    private static void decodeImu() {
        int before;
        do {
            before = gImuQueue.count;
            if (gImu.process_xbow_packet(gImuQueue, gImuPacket) == 1 && gImuPacket.packet_type == IMU_E0
                    && gImu.ParseE0Data(gImuPacket.data, gE0) == 1) {
                LocationInfo loc = WorkActivity.gCurLocationInfo;
                loc.setLat(Math.abs(gE0.lat / 1e7));
                loc.setNS(gE0.lat < 0 ? "S" : "N");
                loc.setLon(Math.abs(gE0.lon / 1e7));
                loc.setEW(gE0.lon < 0 ? "W" : "E");
                loc.setHeight(gE0.alt / 100.0);
                loc.setStatus(gE0.gps_status);
                loc.setOritation(gE0.head);
                loc.setSpeed(gE0.u_km_h);
                int s = gE0.gps_status;
                // the status text by GGA quality: fixed 4, DGPS 2, float 5, none 0, else single 1
                onFix(loc, s == 6, s == 6 ? 4 : s == 4 ? 2 : s == 5 || s == 0 ? s : 1);
            }
        } while (gImuQueue.count > 0 && gImuQueue.count < before);
    }

    //---------------------------------------------------------------------------------------------
    // Controller link. YiyunfuCAN decodes the framing; the ids and payloads here are the project's
    // own assumption, kept in this one place. Multi-byte values are big-endian.
    //   0x101 in  status: [0..1] supply V x100, [2] board temp C (signed), [3..4] tilt deg x100
    //             (signed), [5] bit0 tilt sensor ok
    //   0x102 in  identity: [0] main version, [1] minor, [2] structure support, [3] user-defined
    //             handle keys (1), [4] tilt sensor version
    //   0x103 in  handle key: [0] key 0-7
    //   0x104 in  radio reply: [0] 1 ok / 2 error, [1..4] MHz x10000, [5] protocol, [6] air rate/100
    //   0x201 out valves: [0] left action (0 hold, 1 lower, 2 raise), [1] strength %, [2..3] pulse
    //             ms, [4..7] the same for the right valve
    //   0x202 out set radio MHz x10000 [0..3]; 0x203 set protocol [0]; 0x204 read radio;
    //   0x205 read identity
    //   Firmware update (UpdateController, the control timer paused), each request answered by
    //   0x105 in  update reply: [0..1] the request's id, [2] 1 ok / 2 error
    //   0x206 out switch to the bootloader; 0x207 image info: [0..3] size in bytes, [4..5] its
    //             CRC-16/XMODEM; 0x208 erase; 0x209 write: the next 1-8 bytes of the image;
    //   0x20A out switch back to the application

    static final int CAN_STATUS = 0x101, CAN_IDENTITY = 0x102, CAN_KEY = 0x103, CAN_RADIO = 0x104;
    public static final int CAN_UPDATE_REPLY = 0x105;
    static final int CAN_VALVES = 0x201, CAN_SET_FREQ = 0x202, CAN_SET_PROTOCOL = 0x203, CAN_READ_RADIO = 0x204,
            CAN_READ_IDENTITY = 0x205;
    public static final int CAN_BOOTLOADER = 0x206, CAN_IMAGE_INFO = 0x207, CAN_ERASE = 0x208, CAN_WRITE = 0x209,
            CAN_APPLICATION = 0x20A;

    /** YiyunfuCAN's framing mirrored: "AT", id word (standard id << 21), length, data. */
    static byte[] canFrame(int id, byte... data) {
        byte[] frame = new byte[7 + data.length];
        frame[0] = 0x41;
        frame[1] = 0x54;
        long word = (long) id << 21;
        for (int i = 0; i < 4; i++) {
            frame[2 + i] = (byte) (word >> (24 - 8 * i));
        }
        frame[6] = (byte) data.length;
        System.arraycopy(data, 0, frame, 7, data.length);
        return frame;
    }

    static byte[] valvePayload(int[] v) {
        return new byte[]{(byte) v[0], (byte) v[1], (byte) (v[2] >> 8), (byte) v[2],
                (byte) v[3], (byte) v[4], (byte) (v[5] >> 8), (byte) v[5]};
    }

    public static void sendCan(int id, byte... data) {
        Port port = gControllerPort;
        if (port != null) {
            port.send(canFrame(id, data));
        }
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
    }

    private static void handleFrame(YiyunfuCAN.CAN_DATA msg) {
        byte[] d = msg.data;
        switch ((int) msg.id) {
            case CAN_STATUS:
                WorkActivity.gPower = u16(d, 0) / 100f;
                WorkActivity.gTemp = d[2];
                WorkActivity.gOrigenTitleValue = (short) u16(d, 3) / 100f;
                WorkActivity.gTitleIsOk = (d[5] & 1) != 0;
                break;
            case CAN_IDENTITY:
                WorkActivity.gControllerMainVersion = Float.parseFloat((d[0] & 0xFF) + "." + (d[1] & 0xFF));
                WorkActivity.gControllerVersion = "v" + (d[0] & 0xFF) + "." + (d[1] & 0xFF);
                WorkActivity.gControllerSupportStructure = d[2] & 0xFF;
                WorkActivity.gControllerSupportDefineHandleFunc = d[3] & 0xFF;
                WorkActivity.gTitleVersion = "v" + (d[4] & 0xFF);
                break;
            case CAN_KEY:
                WorkLevel.onHandleKey(d[0]);
                break;
            case CAN_RADIO:
                if (gRadioSetPending) {
                    gRadioSetPending = false;
                    WorkActivity.gSetRadioResult = d[0];
                }
                if (d[0] == 1) {
                    WorkActivity.gRadioFreq = (u16(d, 1) * 65536L + u16(d, 3)) / 10000f;
                    WorkActivity.gRadioProtocol = d[5] & 0xFF;
                    WorkActivity.gRadioAirBaud = (d[6] & 0xFF) * 100;
                }
                WorkActivity.gQueryInnaRadioParaDown = true;
                break;
            case CAN_UPDATE_REPLY:
                UpdateController.gReplyResult = d[2];
                UpdateController.gReplyId = u16(d, 0);
                break;
        }
    }

    private static final YiyunfuCAN gCan = new YiyunfuCAN();
    private static final YiyunfuCAN.QUEUE_TYPE gCanQueue = gCan.new QUEUE_TYPE();
    private static final YiyunfuCAN.CAN_DATA gCanMsg = gCan.new CAN_DATA();

    private static final SerildataProcess controllerListener = new SerildataProcess() {
        @Override
        public void process(byte[] buf, int size) {
            for (int i = 0; i < size; i++) {
                if (gCan.AddQueue(buf[i], gCanQueue) == 0) {
                    decodeQueue();
                    gCan.AddQueue(buf[i], gCanQueue);
                }
            }
            decodeQueue();
        }
    };

    // takes frames until only an incomplete one (or nothing) is left
    private static void decodeQueue() {
        int before;
        do {
            before = gCanQueue.count;
            if (gCan.process_can_frame(gCanQueue, gCanMsg) == 1) {
                handleFrame(gCanMsg);
            }
        } while (gCanQueue.count > 0 && gCanQueue.count < before);
    }

    private static boolean gRadioSetPending, gInnaReadSent;
    private static int gTick;

    /**
     * Every 100 ms: the radio read request, then, unless gTimerContorlTriger pauses the controller
     * link (controller update), its radio requests, the identity request until it answered, and
     * the valve command.
     */
    private static void controlTick() {
        // PioltPara's read request, to the inner radio or else to the controller's radio
        if (WorkActivity.gShouldReadInnaRadioPara != gInnaReadSent && (SysPara.gHasInnaRadio || WorkActivity.gTimerContorlTriger)) {
            gInnaReadSent = WorkActivity.gShouldReadInnaRadioPara;
            if (gInnaReadSent && SysPara.gHasInnaRadio) {
                sendRadio("AT+PARA?");
            } else if (gInnaReadSent) {
                sendCan(CAN_READ_RADIO);
            }
        }
        if (!WorkActivity.gTimerContorlTriger) {
            return;
        }
        if (WorkActivity.gShouldSetRadioFreq) {
            WorkActivity.gShouldSetRadioFreq = false;
            gRadioSetPending = true;
            int f = Math.round(WorkActivity.gRadioFreq * 10000);
            sendCan(CAN_SET_FREQ, (byte) (f >> 24), (byte) (f >> 16), (byte) (f >> 8), (byte) f);
        }
        if (WorkActivity.gShouldSetRadioProtocol) {
            WorkActivity.gShouldSetRadioProtocol = false;
            gRadioSetPending = true;
            sendCan(CAN_SET_PROTOCOL, (byte) WorkActivity.gRadioProtocol);
        }
        if (WorkActivity.gShouldReadRadioPara) {
            WorkActivity.gShouldReadRadioPara = false;
            sendCan(CAN_READ_RADIO);
        }
        if (WorkActivity.gControllerVersion == null && gTick++ % 10 == 0) {
            sendCan(CAN_READ_IDENTITY);
        }
        sendCan(CAN_VALVES, valvePayload(WorkLevel.valveCommand()));
    }

    //---------------------------------------------------------------------------------------------
    // Inner radio (the project's own assumption): ASCII lines ending CRLF;
    // "AT+PARA?" is answered by Version=, ID=, TxFreq=, RxFreq=, Protocol=, WirelessLinkRate=.

    static final RadioPara gInnaRadioPara = new RadioPara();
    private static final StringBuilder gRadioLine = new StringBuilder();

    static void sendRadio(String command) {
        Port port = gRadioPort;
        if (port != null) {
            port.send((command + "\r\n").getBytes());
        }
    }

    private static final SerildataProcess radioListener = new SerildataProcess() {
        @Override
        public void process(byte[] buf, int size) {
            for (int i = 0; i < size; i++) {
                char c = (char) (buf[i] & 0xFF);
                if (c != '\n') {
                    gRadioLine.append(c);
                    continue;
                }
                String[] kv = gRadioLine.toString().trim().split("=", 2);
                gRadioLine.setLength(0);
                if (kv.length == 2) {
                    onRadioValue(kv[0], kv[1].trim());
                }
            }
        }
    };

    private static void onRadioValue(String key, String value) {
        RadioPara para = gInnaRadioPara;
        switch (key) {
            case "Version": para.setVersion(value); break;
            case "ID": para.setId(value); break;
            case "TxFreq": para.setTxFreq(value); break;
            case "RxFreq": para.setRxFreq(value); break;
            case "Protocol": para.setProtocol(value); break;
            case "WirelessLinkRate":
                para.setWirelessLinkRate(value);
                // the last line of the answer: PioltParaActivity shows the values
                try {
                    WorkActivity.gRadioFreq = Float.parseFloat(para.getTxFreq());
                    WorkActivity.gRadioProtocol = Integer.parseInt(para.getProtocol());
                    WorkActivity.gRadioAirBaud = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "radio answer: " + e);
                }
                WorkActivity.gQueryInnaRadioParaDown = true;
                break;
        }
    }
}

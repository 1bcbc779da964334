/*
 * Java side of the native "supportlib" library for an SPI device node, kept as one lazily created
 * instance. The constructor passes the device name chosen by setDeviceName to native init. release
 * calls deinit and clears the instance, so the next getInstance opens the device again. Frames go
 * out through the native write, with makeNormalCANDatapack building CAN payloads. The private on…
 * methods, which nothing in this class calls, pass incoming data and config events to the
 * registered listeners.
 */
package com.ralvidor.supportlib;

import android.util.Log;

public class SPICore {
    public static final String TAG = SPICore.class.getSimpleName();
    public static final String SPI0_0 = "/dev/spidev0.0";
    public static final String SPI0_1 = "/dev/spidev0.1";
    public static final String SPI1_0 = "/dev/spidev1.0";
    public static final String SPI1_1 = "/dev/spidev1.1";
    public static final String SPI2_0 = "/dev/spidev2.0";
    public static final String SPI2_1 = "/dev/spidev2.1";
    public static final String SPI3_0 = "/dev/spidev3.0";
    public static final String SPI3_1 = "/dev/spidev3.1";
    public static final String SPI4_0 = "/dev/spidev4.0";
    public static final String SPI4_1 = "/dev/spidev4.1";
    public static final String SPI5_0 = "/dev/spidev5.0";
    public static final String SPI5_1 = "/dev/spidev5.1";

    /**
     * Largest 11-bit standard and 29-bit extended CAN identifiers; larger ids are clamped to
     * these.
     */
    private static final int STD_MAX_CANID = 0x7FF;
    private static final int EXT_MAX_CANID = 0x1FFFFFFF;

    public final static byte TX_CMD_QUERY = 0x20; //查询设备信息包
    public final static byte RX_CMD_VERSION = 0x21; //底层版本号
    public final static byte TR_CMD_COMMODE = 0x22; //查询设备通讯模式
    public final static byte TR_CMD_SETINFO = 0x30; //设定底层信息
    public final static byte TR_CMD_SETINFORSP = 0x31;
    public final static byte RX_CMD_VOLTAGE = 0x33;//底层设备当前输入电压
    public final static byte TX_CMD_CANNORMAL = 0x40;//CAN｜CAN－FD基础收发包
    public final static byte RX_CMD_CANRELAY = 0x41;  //CAN收到回应包,这一包应当返回接收到的基础帧的指定内容
    public final static byte TR_CMD_FILTER = 0x50; //添加过滤条件
    public final static byte TR_CMD_FILTERCLR = 0x51; //清空过滤条件
    public final static byte TR_CMD_CANOBD = 0x60; //底层CANOBD模块数据包
    public final static byte TR_CMD_CANJ1939 = 0x70;//底层CANJ1939模块数据包
    public final static byte TX_CMD_QSCANMODE = (byte)0x80;//打开或关闭QScan快速扫描模式
    public final static byte RX_CMD_QSCANMODERSP = (byte)0x81;//快速扫描模式打开或关闭响应包
    public final static byte TR_CMD_QSCANCHANEL = (byte)0x82;//第一个字节为通道(0-3)第二个字节为开关响应包
    public final static byte TR_CMD_QSCANCHANELRSP = (byte)0x83;//包长度1，1/0无任何意义，表示通道是否启用
    public final static byte TX_CMD_GPIOTEST = (byte)0x90;
    public final static byte RX_CMD_GPIOTESTRSP = (byte)0x91;

    private OnDataReceiveListenr mReceiveListenr = null;
    /**
     * Read only when the instance is constructed, so setDeviceName must run before the first
     * getInstance or after release.
     */
    private static String sName = SPI2_0;
    private OnCANConfigListenr mCANConfigListenr = null;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile SPICore spicoreInstance;

    private SPICore() {
        init(mDeviceName = sName);
    }

    public static void setDeviceName(String name) {
        sName = name;
    }

    public static SPICore getInstance() {
        if (spicoreInstance == null) {
            synchronized (SPICore.class) {
                if (spicoreInstance == null) {
                    spicoreInstance = new SPICore();
                }
            }
        }
        return spicoreInstance;
    }

    public void writeNormalCANFrame(byte[] buffer) {
        // The length is cast to short, so the count sent wraps for buffers longer than 32767
        // bytes.
        write(TX_CMD_CANNORMAL, (short) buffer.length, buffer);
    }

    public void writeFrame(byte cmd, byte[] buffer) {
        write( cmd, (short) buffer.length, buffer);
    }

    public byte[] makeNormalCANDatapack(byte CMD, byte extenlFrame, byte btremote,
                                        int canid, byte[] candata) {
        int datalen;
        // Header size: the command, four id bytes and a length byte.
        int datasum = 6;

        if (candata != null)
            datalen = candata.length;
        else
            datalen = 0;

        if (datalen > 8) {
            Log.e(TAG, "candata.length must  <= 8, ex. byte[] candata=new byte[8];!!!");
            // Returns null here, and writeNormalCANFrame would throw on a null buffer, so callers
            // must check first.
            return null;
        }
        // 固定长度：6字节头 + 8字节数据
        byte[] bBuffer = new byte[8 + datasum];

        // Standard ids sit in the top 11 bits: 0x123 << 21 gives 0x24600000, sent as 0x24 0x60
        // 0x00 0x00.
        if (extenlFrame == 0) { //不是扩展帧
            if (canid >= STD_MAX_CANID) canid = STD_MAX_CANID;
            canid <<= 21;
        } else { //扩展帧
            if (canid >= EXT_MAX_CANID) canid = EXT_MAX_CANID;
            // Extended ids move up three bits and get bit 2 (value 4) set, so id 1 becomes 0x0C.
            canid <<= 3;
            canid |= 4;
        }
        // Bit 1 (value 2) is set for remote frames in either format.
        if (btremote != 0) //远程发送帧
            canid |= 2;

        // Bytes 1 to 4 carry the id word most significant byte first. The buffer stays 14 bytes
        // long, with data bytes past datalen left zero.
        bBuffer[0] = CMD;
        bBuffer[1] = (byte) ((canid >> 24) & 0xFF);
        bBuffer[2] = (byte) ((canid >> 16) & 0xFF);
        bBuffer[3] = (byte) ((canid >> 8) & 0xFF);
        bBuffer[4] = (byte) ((canid) & 0xFF);
        bBuffer[5] = (byte) datalen;
        for (int i = 0; i < datalen; i++)
            bBuffer[i + 6] = candata[i];

        return bBuffer;
    }

    public interface OnCANConfigListenr {
        void onConfig();
    }

    public void registerCANConfigCallback(OnCANConfigListenr listenr) {
        // A null listener is ignored and the previous one stays registered.
        if (listenr != null)
            mCANConfigListenr = listenr;
    }

    public interface OnDataReceiveListenr {
        void onReceive(byte command, short len, byte[] data);

        void onNormalCANReceive(int canid, byte extend, byte remote, byte datarate, byte frameSeq, byte[] candata);
    }

    public void registerReceiveCallback(OnDataReceiveListenr listenr) {
        if (listenr != null)
            mReceiveListenr = listenr;
    }

    public void release() {
        deinit();
        spicoreInstance = null;
    }

    private void onDataReceive(byte command, short len, byte[] data) {
        // The field is read once, so the null check and the call use the same listener even if
        // another is registered meanwhile.
        OnDataReceiveListenr listenr = mReceiveListenr;
        if (listenr != null) listenr.onReceive(command, len, data);
    }

    private void onNCANReceive(int canid, byte extend, byte busindex, byte datarate, byte format, byte[] candata) {
        OnDataReceiveListenr listenr = mReceiveListenr;
        if (listenr != null) listenr.onNormalCANReceive(canid, extend, busindex, datarate, format, candata);
    }

    private void onNCANConfig() {
        OnCANConfigListenr listenr = mCANConfigListenr;
        if (listenr != null) listenr.onConfig();
    }

    public native boolean startLoop();

    public native void stopLoop();

    //清空LAN缓存数据包
    public native void dropBufferData();

    //返回底层SPI端口的通断,true,通，false，断开
    public native boolean isRunning();

    private String mDeviceName;

    private native void init(String deviceName);

    private native void deinit();

    public native void write(byte command, short len, byte[] data);

    static {
        // Loads the library when the class is initialized, before any native method can run.
        System.loadLibrary("supportlib");
    }
}

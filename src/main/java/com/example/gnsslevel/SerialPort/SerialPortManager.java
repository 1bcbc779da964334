/*
 * Opens fixed serial device nodes through android_serialport_api.SerialPort, writes outgoing bytes
 * to them and hands incoming bytes to per-port SerildataProcess listeners. For each port, the open
 * method builds the SerialPort, takes its two streams and starts a daemon reader thread. The
 * reader copies each chunk it reads and calls dispatchToListener with a flag fixed for that port;
 * the flag picks the port's listener, whose process method then runs on the reader thread. The
 * send methods write through the same port's output stream, and the close methods close the
 * device, interrupt the reader and clear the streams. A listener may be registered before or after
 * its port is opened, because the dispatcher looks it up again for every chunk.
 */
package com.example.gnsslevel.SerialPort;

import android.os.Handler;

import android_serialport_api.SerialPort;

import com.example.gnsslevel.Util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one SerialPort, one stream pair, one reader thread and one listener for each device node
 * below. Each port has its own open, close, send and listener-setter methods. Readers route data
 * to listeners through dispatchToListener by a numeric flag.
 */
public class SerialPortManager {
    /**
     * One SerialPort per device node, assigned by the matching open method. The matching send and
     * close methods test it for null before they touch the streams, so null here means the port
     * has not been opened, or for the ttyS and ttyHSL ports that it has been closed.
     */
    private SerialPort manager0;
    private SerialPort managerMT0;
    private SerialPort managerMT1;
    private SerialPort manager3;
    private SerialPort manager4;
    private SerialPort manager5;
    private SerialPort manager6;
    private SerialPort manager7;
    private SerialPort managerSL0;
    private SerialPort managerSL1;
    private SerialPort managerMT3;

    /**
     * Output streams taken from the matching SerialPort on open and set back to null on close. The
     * send methods write through them and never open a port on their own.
     */
    private OutputStream outputStream0,outputStreamMT0,outputStreamMT1,outputStream3,outputStream4,outputStream5,outputStream6,outputStream7,outputStreamSL0,outputStreamSL1,outputStreamMT3;

    /**
     * Input streams read only by the matching reader thread's run loop. Each open method fetches
     * one when its field is null, and each close method sets it back to null.
     */
    private InputStream inputStream0, inputStreamMT0, inputStreamMT1, inputStream3, inputStream4, inputStream5, inputStream6, inputStream7, inputStreamSL0, inputStreamSL1,inputStreamMT3;

    /**
     * Device paths passed to the SerialPort constructor. The letters after tty match the suffix of
     * the methods that use the path: ttyS0 goes with openUart0, ttyMT0 with openUartMT0 and
     * ttyHSL0 with openUartSL0.
     */
    private static final String ttyHSL0 = "/dev/ttyHSL0";
    private static final String ttyHSL1 = "/dev/ttyHSL1";
    private static final String ttyMT0 = "/dev/ttyMT0";
    private static final String ttyMT1 = "/dev/ttyMT1";
    private static final String ttyMT3 = "/dev/ttyMT3";
    private static final String ttyS3 = "/dev/ttyS3";
    private static final String ttyS4 = "/dev/ttyS4";
    private static final String ttyS5 = "/dev/ttyS5";
    private static final String ttyS6 = "/dev/ttyS6";
    private static final String ttyS7 = "/dev/ttyS7";
    private static final String ttyS0 = "/dev/ttyS0";

    /**
     * Reader objects, one per port. The open method replaces the object on every call that gets
     * past the constructor and stream lookups, and the close method stops the thread it started.
     */
    private ReadThread0 readThread0;
    private ReadThread3 readThread3;
    private ReadThread4 readThread4;
    private ReadThread5 readThread5;
    private ReadThread6 readThread6;
    private ReadThread7 readThread7;
    private ReadThreadSL0 readThreadSL0;
    private ReadThreadSL1 readThreadSL1;
    private ReadThreadMT0 readThreadMT0;
    private ReadThreadMT1 readThreadMT1;
    private ReadThreadMT3 readThreadMT3;


    /**
     * Listeners set through the uartData methods. dispatchToListener maps each reader's flag to
     * exactly one of these fields, and while a field is null the chunks read from that port are
     * dropped.
     */
    private SerildataProcess mProcessDataUartMT0,mProcessDataUartMT1,mProcessDataUart3,mProcessDataUart4,mProcessDataUart5,mProcessDataUart6,mProcessDataUart7,mProcessDataUartSL0,mProcessDataUartSL1,mProcessDataUart0,mProcessDataUartMT3;

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread and
     * throws on a thread that has none. That means this manager has to be created on a Looper
     * thread, such as the main thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * @Description:串口  ttyMT0
     */
    public boolean openUartMT0(int baudrate) {
        // Returns true once the device is open and its reader is started, and false if the
        // SerialPort constructor or a stream lookup throws. When the constructor throws,
        // managerMT0 keeps its earlier value, because the assignment happens only after the
        // constructor returns. The baud rate is passed through unchanged, with flags 0.
        try {
            managerMT0 = new SerialPort(new File(ttyMT0 ), baudrate,0);
            // The streams are fetched only while the field is null. Each close method resets
            // them, so a port opened again gets the streams of its new SerialPort.
            if (outputStreamMT0 == null){
                outputStreamMT0 = managerMT0.getOutputStream();
            }
            if (inputStreamMT0 == null){
                inputStreamMT0 = managerMT0.getInputStream();
            }
            // A new reader is built for each open, and only after both streams are in place,
            // because run starts reading inputStreamMT0 at once.
            readThreadMT0 = new ReadThreadMT0();
            readThreadMT0.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Closes the device first, then interrupts the reader and clears both streams. It returns
     * false only while managerMT0 is still null, which is before the first successful openUartMT0.
     */
    public boolean closeUartMT0() {
        if (managerMT0 != null){
            managerMT0.close();
            readThreadMT0.stopMonitor();
            inputStreamMT0 = null;
            outputStreamMT0 = null;
            return true;
        }
        return false;
    }
    /**
     * Writes the whole array in one call, and only while managerMT0 is set. A failed write or a
     * null array is printed and not reported, so the caller cannot tell whether the bytes went
     * out.
     */
    public void sendData2UartMT0(byte[] data)  {
        try {
            if (managerMT0 != null){
                outputStreamMT0.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener that dispatchToListener calls for flag 0. The change takes effect from the
     * next chunk read, and passing null stops delivery without closing the port.
     */
    public void uartDataMT0(SerildataProcess mProcessData) {
        this.mProcessDataUartMT0 = mProcessData;
    }
    /**
     * Runnable wrapper around one daemon thread that reads ttyMT0 and forwards each chunk. The
     * thread field tracks only the thread this object started itself.
     */
    private class ReadThreadMT0 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            // Stops any thread this same object is already running before starting a new one, so
            // calling startMonitor twice on one object leaves a single reader.
            stopMonitor();
            thread = new Thread(this);
            // As a daemon thread, a reader blocked in read does not keep the process alive by
            // itself.
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            // Interrupts only a thread that is still running, then clears the field either way. It
            // returns at once and does not wait for the thread to end.
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            // This buffer is reused for every read, which is why each chunk is copied out before
            // it is passed on. One read returns at most 2048 bytes, so a longer burst reaches the
            // listener as several chunks.
            byte[] buffer = new byte[2048];
            // An exception from read (e.g. the port was closed) is printed and ends the reader;
            // so does stopMonitor's interrupt, once the read under way returns.
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStreamMT0.read(buffer);
                    // Every read of one or more bytes is passed on (a lone XMODEM ACK included);
                    // a read that returns 0 or -1 is discarded.
                    if (bytes > 0) {
                        // Exact-length copy. For a 5-byte read, buf has length 5 and bytes is 5,
                        // so the listener can keep buf after the next read overwrites buffer.
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 0 selects mProcessDataUartMT0. process runs on this reader thread,
                        // so the next read starts only after it returns, and a listener that
                        // updates views has to hand that work to the main thread itself.
                        dispatchToListener(buf,bytes,0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyMT1
     */
    public boolean openUartMT1(int baudrate) {
        // Same steps as openUartMT0, applied to ttyMT1, whose reader passes flag 1.
        try {
            managerMT1 = new SerialPort(new File(ttyMT1 ), baudrate,0);
            if (outputStreamMT1 == null){
                outputStreamMT1 = managerMT1.getOutputStream();
            }
            if (inputStreamMT1 == null){
                inputStreamMT1 = managerMT1.getInputStream();
            }
            readThreadMT1 = new ReadThreadMT1();
            readThreadMT1.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Same order as closeUartMT0: the device is closed before the reader is interrupted, and
     * managerMT1 keeps its value afterwards.
     */
    public boolean closeUartMT1(){
        if (managerMT1 != null){
            managerMT1.close();
            readThreadMT1.stopMonitor();
            inputStreamMT1 = null;
            outputStreamMT1 = null;
            return true;
        }
        return false;
    }
    /**
     * Writes to ttyMT1 under the same rules as sendData2UartMT0: the whole array goes out in one
     * call, and errors are only printed.
     */
    public void sendData2UartMT1(byte[] data)  {
        try {
            if (managerMT1 != null){
                outputStreamMT1.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for flag 1. It can be changed at any time, and null drops ttyMT1 data.
     */
    public void uartDataMT1(SerildataProcess mProcessData) {
        this.mProcessDataUartMT1 = mProcessData;
    }
    /**
     * Reader for ttyMT1. It matches ReadThreadMT0 except for the stream it reads and the flag it
     * passes.
     */
    private class ReadThreadMT1 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStreamMT1.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 1 selects mProcessDataUartMT1. No reader passes flag 2, so the
                        // flags are not port indexes and must match the case labels in
                        // dispatchToListener.
                        dispatchToListener(buf,bytes,1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyMT3
     */
    public boolean openUartMT3(int baudrate) {
        // Opens ttyMT3, whose reader passes flag 3. The return values and failure rules are the
        // same as for openUartMT0.
        try {
            managerMT3 = new SerialPort(new File(ttyMT3 ), baudrate,0);
            if (outputStreamMT3 == null){
                outputStreamMT3 = managerMT3.getOutputStream();
            }
            if (inputStreamMT3 == null){
                inputStreamMT3 = managerMT3.getInputStream();
            }
            readThreadMT3 = new ReadThreadMT3();
            readThreadMT3.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Same order as the other ttyMT close methods: close the device, interrupt the reader, then
     * clear both streams.
     */
    public boolean closeUartMT3(){
        if (managerMT3 != null){
            managerMT3.close();
            readThreadMT3.stopMonitor();
            inputStreamMT3 = null;
            outputStreamMT3 = null;
            return true;
        }
        return false;
    }
    public void sendData2UartMT3(byte[] data)  {
        try {
            if (managerMT3 != null){
                outputStreamMT3.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for flag 3, the ttyMT3 port.
     */
    public void uartDataMT3(SerildataProcess mProcessData) {
        this.mProcessDataUartMT3 = mProcessData;
    }
    private class ReadThreadMT3 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                // wait until the input stream is available
                if (inputStreamMT3 == null){
                    continue;
                }
                try {
                    bytes = inputStreamMT3.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 3 selects mProcessDataUartMT3.
                        dispatchToListener(buf,bytes,3);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyS0
     */
    public boolean openUart0(int baudrate) {
        // Opens ttyS0. Unlike the ttyMT open methods, a failure is also logged under the serilPort
        // tag together with the exception message before false is returned.
        try {
            manager0 = new SerialPort(new File(ttyS0 ), baudrate,0);
            if (outputStream0 == null){
                outputStream0 = manager0.getOutputStream();
            }
            if (inputStream0 == null){
                inputStream0 = manager0.getInputStream();
            }
            readThread0 = new ReadThread0();
            readThread0.startMonitor();
            return  true;
        } catch (Exception e) {
            LogUtil.i("serilPort","open uart error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Closes the device and clears manager0 and both streams before interrupting the reader.
     * Because manager0 becomes null, a second call returns false, and sendData2Uart0 writes
     * nothing until the port is opened again.
     */
    public boolean closeUart0(){
        if (manager0 != null){
            manager0.close();
            manager0 = null;
            inputStream0 = null;
            outputStream0 = null;
            readThread0.stopMonitor();
            return true;
        }
        return false;
    }
    /**
     * Writes only while manager0 is set, which after closeUart0 is not the case until the next
     * open.
     */
    public void sendData2Uart0(byte[] data)  {
        try {
            if (manager0 != null){
                outputStream0.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyS0, which is reached through flag 4 and not flag 0.
     */
    public void uartData0(SerildataProcess mProcessData) {
        this.mProcessDataUart0 = mProcessData;
    }
    private class ReadThread0 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStream0.read(buffer);
                    // Logs every read result, including 0 and -1, before the length check decides
                    // whether anything is passed on.
                    LogUtil.i("serilPort", "data length: " + bytes);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // ttyS0 passes flag 4, because flag 0 already belongs to ttyMT0.
                        dispatchToListener(buf,bytes,4);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyS3
     */
    public boolean openUart3(int baudrate) {
        // Opens ttyS3, whose reader passes flag 5. A failure is printed only, with no log line.
        try {
            manager3 = new SerialPort(new File(ttyS3 ), baudrate,0);
            if (outputStream3 == null){
                outputStream3 = manager3.getOutputStream();
            }
            if (inputStream3 == null){
                inputStream3 = manager3.getInputStream();
            }
            readThread3 = new ReadThread3();
            readThread3.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Same order as closeUart0: the device is closed and the fields are cleared before the reader
     * is interrupted.
     */
    public boolean closeUart3(){
        if (manager3 != null){
            manager3.close();
            manager3 = null;
            inputStream3 = null;
            outputStream3 = null;
            readThread3.stopMonitor();
            return true;
        }
        return false;
    }
    public void sendData2Uart3(byte[] data)  {
        try {
            if (manager3 != null){
                outputStream3.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyS3, which flag 5 selects.
     */
    public void uartData3(SerildataProcess mProcessData) {
        this.mProcessDataUart3 = mProcessData;
    }
    private class ReadThread3 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStream3.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 5 selects mProcessDataUart3.
                        dispatchToListener(buf,bytes,5);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyS4
     */
    public boolean openUart4(int baudrate) {
        // Opens ttyS4, whose reader passes flag 6.
        try {
            manager4 = new SerialPort(new File(ttyS4 ), baudrate,0);
            if (outputStream4 == null){
                outputStream4 = manager4.getOutputStream();
            }
            if (inputStream4 == null){
                inputStream4 = manager4.getInputStream();
            }
            readThread4 = new ReadThread4();
            readThread4.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Clears manager4, so repeated calls after the first return false.
     */
    public boolean closeUart4(){
        if (manager4 != null){
            manager4.close();
            manager4 = null;
            inputStream4 = null;
            outputStream4 = null;
            readThread4.stopMonitor();
            return true;
        }
        return false;
    }
    public void sendData2Uart4(byte[] data)  {
        try {
            if (manager4 != null){
                outputStream4.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyS4, which flag 6 selects.
     */
    public void uartData4(SerildataProcess mProcessData) {
        this.mProcessDataUart4= mProcessData;
    }
    private class ReadThread4 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStream4.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 6 selects mProcessDataUart4.
                        dispatchToListener(buf,bytes,6);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyS5
     */
    public boolean openUart5(int baudrate) {
        // Opens ttyS5. Its reader passes flag 11 rather than a number next to ttyS4's 6 and
        // ttyS6's 7.
        try {
            manager5 = new SerialPort(new File(ttyS5 ), baudrate,0);
            if (outputStream5 == null){
                outputStream5 = manager5.getOutputStream();
            }
            if (inputStream5 == null){
                inputStream5 = manager5.getInputStream();
            }
            readThread5 = new ReadThread5();
            readThread5.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Same close order as the other ttyS ports: the device is closed, the fields are cleared, and
     * then the reader is interrupted.
     */
    public boolean closeUart5(){
        if (manager5 != null){
            manager5.close();
            manager5 = null;
            inputStream5 = null;
            outputStream5 = null;
            readThread5.stopMonitor();
            return true;
        }
        return false;
    }
    public void sendData2Uart5(byte[] data)  {
        try {
            if (manager5 != null){
                outputStream5.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyS5, which flag 11 selects.
     */
    public void uartData5(SerildataProcess mProcessData) {
        this.mProcessDataUart5 = mProcessData;
    }
    private class ReadThread5 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStream5.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 11 maps to mProcessDataUart5. Changing this number means changing
                        // the matching case in dispatchToListener as well.
                        dispatchToListener(buf,bytes,11);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * @Description:串口  ttyS6
     */
    public boolean openUart6(int baudrate) {
        // Opens ttyS6, whose reader passes flag 7.
        try {
            manager6 = new SerialPort(new File(ttyS6 ), baudrate,0);
            if (outputStream6 == null){
                outputStream6 = manager6.getOutputStream();
            }
            if (inputStream6 == null){
                inputStream6 = manager6.getInputStream();
            }
            readThread6 = new ReadThread6();
            readThread6.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean closeUart6(){
        // This is the only close method that catches exceptions. An exception from closing the
        // device or stopping the reader is printed and logged under the systemStart tag, and the
        // method then returns false instead of throwing to the caller.
        try {
            if (manager6 != null){
                manager6.close();
                manager6 = null;
                inputStream6 = null;
                outputStream6 = null;
                readThread6.stopMonitor();
                return true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            LogUtil.i("systemStart", "close uart6 error: " + e.getMessage());
        }
        return false;
    }
    public void sendData2Uart6(byte[] data)  {
        try {
            if (manager6 != null){
                outputStream6.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyS6, which flag 7 selects.
     */
    public void uartData6(SerildataProcess mProcessData) {
        this.mProcessDataUart6 = mProcessData;
    }
    private class ReadThread6 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            // Logged on every call, including when no thread is running.
            LogUtil.i("systemStart", "stopMonitor");
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStream6.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 7 selects mProcessDataUart6.
                        dispatchToListener(buf,bytes,7);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * @Description:串口  ttyS7
     */
    public boolean openUart7(int baudrate) {
        // Opens ttyS7, whose reader passes flag 8.
        try {
            manager7 = new SerialPort(new File(ttyS7 ), baudrate,0);
            if (outputStream7 == null){
                outputStream7 = manager7.getOutputStream();
            }
            if (inputStream7 == null){
                inputStream7 = manager7.getInputStream();
            }
            readThread7 = new ReadThread7();
            readThread7.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Clears managerSL-style state for ttyS7 in the same order as closeUart0, so a second call
     * returns false.
     */
    public boolean closeUart7(){
        if (manager7 != null){
            manager7.close();
            manager7 = null;
            inputStream7 = null;
            outputStream7 = null;
            readThread7.stopMonitor();
            return true;
        }
        return false;
    }
    public void sendData2Uart7(byte[] data)  {
        try {
            if (manager7 != null){
                outputStream7.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyS7, which flag 8 selects.
     */
    public void uartData7(SerildataProcess mProcessData) {
        this.mProcessDataUart7 = mProcessData;
    }
    private class ReadThread7 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStream7.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 8 selects mProcessDataUart7.
                        dispatchToListener(buf,bytes,8);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * @Description:串口  ttyHSL0
     */
    public boolean openUartSL0(int baudrate) {
        // Opens ttyHSL0, whose reader passes flag 9.
        try {
            managerSL0 = new SerialPort(new File(ttyHSL0 ), baudrate,0);
            if (outputStreamSL0 == null){
                outputStreamSL0 = managerSL0.getOutputStream();
            }
            if (inputStreamSL0 == null){
                inputStreamSL0 = managerSL0.getInputStream();
            }
            readThreadSL0 = new ReadThreadSL0();
            readThreadSL0.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Clears managerSL0 and both streams before interrupting the reader, so sendData2UartSL0 does
     * nothing after this call.
     */
    public boolean closeUartSL0(){
        if (managerSL0 != null){
            managerSL0.close();
            managerSL0 = null;
            inputStreamSL0 = null;
            outputStreamSL0 = null;
            readThreadSL0.stopMonitor();
            return true;
        }
        return false;
    }
    public void sendData2UartSL0(byte[] data)  {
        try {
            if (managerSL0 != null){
                outputStreamSL0.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyHSL0, which flag 9 selects.
     */
    public void uartDataSL0(SerildataProcess mProcessData) {
        this.mProcessDataUartSL0 = mProcessData;
    }
    private class ReadThreadSL0 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStreamSL0.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 9 selects mProcessDataUartSL0.
                        dispatchToListener(buf,bytes,9);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * @Description:串口  ttyHSL1
     */
    public boolean openUartSL1(int baudrate) {
        // Opens ttyHSL1, whose reader passes flag 10.
        try {
            managerSL1 = new SerialPort(new File(ttyHSL1 ), baudrate,0);
            if (outputStreamSL1 == null){
                outputStreamSL1 = managerSL1.getOutputStream();
            }
            if (inputStreamSL1 == null){
                inputStreamSL1 = managerSL1.getInputStream();
            }
            readThreadSL1 = new ReadThreadSL1();
            readThreadSL1.startMonitor();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Same order as closeUartSL0, so a second call returns false.
     */
    public boolean closeUartSL1(){
        if (managerSL1 != null){
            managerSL1.close();
            managerSL1 = null;
            inputStreamSL1 = null;
            outputStreamSL1 = null;
            readThreadSL1.stopMonitor();
            return true;
        }
        return false;
    }
    public void sendData2UartSL1(byte[] data)  {
        try {
            if (managerSL1 != null){
                outputStreamSL1.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the listener for ttyHSL1, which flag 10 selects.
     */
    public void uartDataSL1(SerildataProcess mProcessData) {
        this.mProcessDataUartSL1 = mProcessData;
    }
    private class ReadThreadSL1 implements Runnable {
        private Thread thread;
        public void startMonitor() {
            stopMonitor();
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        public void stopMonitor() {
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
        @Override
        public void run() {
            int bytes = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()){
                try {
                    bytes = inputStreamSL1.read(buffer);
                    if (bytes > 0) {
                        final byte[] buf = new byte[bytes];
                        System.arraycopy(buffer, 0, buf, 0, bytes);
                        // Flag 10 selects mProcessDataUartSL1.
                        dispatchToListener(buf,bytes,10);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
    // Dispatches received data to the listener registered for the port identified by flag
    private void dispatchToListener(final byte[] buf, final int buf_len, final int flag) {
            // Flag-to-listener map: 0 ttyMT0, 1 ttyMT1, 3 ttyMT3, 4 ttyS0, 5 ttyS3, 6 ttyS4, 7
            // ttyS6, 8 ttyS7, 9 ttyHSL0, 10 ttyHSL1, 11 ttyS5. A flag with no case, such as 2,
            // matches nothing and the chunk is dropped, as is a chunk whose listener is null.
            // buf_len always equals buf.length here.
            switch (flag) {
                case 0:
                    if (mProcessDataUartMT0 != null){
                        mProcessDataUartMT0.process(buf, buf_len);
                    }
                    break;
                case 1:
                    if (mProcessDataUartMT1 != null){
                        mProcessDataUartMT1.process(buf, buf_len);
                    }
                    break;
                case 3:
                    if (mProcessDataUartMT3 != null){
                        mProcessDataUartMT3.process(buf, buf_len);
                    }
                    break;
                case 4:
                    if (mProcessDataUart0 != null){
                        mProcessDataUart0.process(buf, buf_len);
                    }
                    break;
                case 5:
                    if (mProcessDataUart3 != null){
                        mProcessDataUart3.process(buf, buf_len);
                    }
                    break;
                case 6:
                    if (mProcessDataUart4 != null){
                        mProcessDataUart4.process(buf, buf_len);
                    }
                    break;
                case 7:
                    if (mProcessDataUart6 != null){
                        mProcessDataUart6.process(buf, buf_len);
                    }
                    break;
                case 8:
                    if (mProcessDataUart7 != null){
                        mProcessDataUart7.process(buf, buf_len);
                    }
                    break;
                case 9:
                    if (mProcessDataUartSL0 != null){
                        mProcessDataUartSL0.process(buf, buf_len);
                    }
                    break;
                case 10:
                    if (mProcessDataUartSL1 != null){
                        mProcessDataUartSL1.process(buf, buf_len);
                    }
                    break;
                // ttyS5 comes last because its reader passes 11, the highest flag in use.
                case 11:
                    if (mProcessDataUart5 != null){
                        mProcessDataUart5.process(buf, buf_len);
                    }
                    break;
            }
    }
}

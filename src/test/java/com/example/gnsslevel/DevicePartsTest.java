package com.example.gnsslevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import com.example.gnsslevel.LED.SystemIO;
import com.example.gnsslevel.SerialPort.SerialPortManager;
import com.example.gnsslevel.SerialPort.SerildataProcess;
import com.ralvidor.supportlib.SPICore;
import com.teltelio.service.IE9638AService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SPI bridge (JNI stand-in stubs/native/supportlib.c), the vendor binder, the LED bar's sysfs
 * file, the serial ports, the CAN and IMU frame queues and the receiver's record file.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePartsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final String[] keys = {"serialport.dir", SystemIO.DIR_PROPERTY};
    private final String[] saved = {System.getProperty(keys[0]), System.getProperty(keys[1])};

    @After
    public void restore() { // other tests' devices keep their run directory
        for (int i = 0; i < keys.length; i++) {
            if (saved[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], saved[i]);
        }
    }

    @Test(timeout = 10000)
    public void spiCoreLoopsNormalCanFrameBack() throws Exception {
        System.setProperty("serialport.dir", dir.getRoot().getPath());
        File node = dir.newFile("spidev2.0");
        List<Object> got = new ArrayList<>();
        SPICore spi = SPICore.getInstance();
        try {
            spi.registerReceiveCallback(new SPICore.OnDataReceiveListenr() {
                public void onReceive(byte command, short len, byte[] data) { }

                public void onNormalCANReceive(int canid, byte extend, byte remote, byte datarate, byte seq, byte[] data) {
                    got.add(canid);
                    got.add(extend);
                    got.add(data);
                }
            });
            assertTrue(spi.startLoop());
            byte[] frame = spi.makeNormalCANDatapack(SPICore.TX_CMD_CANNORMAL, (byte) 0, (byte) 0, 0x201, new byte[]{1, 2, 3});
            spi.writeNormalCANFrame(frame);
            assertEquals(0x201, got.get(0));
            assertEquals((byte) 0, got.get(1));
            assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) got.get(2));
            assertArrayEquals(frame, Files.readAllBytes(node.toPath()));
        } finally {
            spi.release();
        }
    }

    @Test
    public void binderCallReachesServiceThroughProxy() throws Exception {
        int[] subId = {-1};
        IE9638AService.Stub service = new IE9638AService.Stub() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null; // as a binder from another process: asInterface wraps it in the Proxy
            }

            @Override
            public void setDefaultDataSubId(int id) {
                subId[0] = id;
            }
        };
        IE9638AService client = IE9638AService.Stub.asInterface(service);
        assertNotSame(service, client);
        client.setDefaultDataSubId(2);
        assertEquals(2, subId[0]);
    }

    @Test
    public void ledLightWrittenAndReadBackFromFile() throws Exception {
        System.setProperty(SystemIO.DIR_PROPERTY, dir.getRoot().getPath());
        File led = new File(dir.getRoot(), "ht16kxx_led_state");
        Files.write(led.toPath(), "00:00:00:00:00:00:00:00:00\n".getBytes());
        assertFalse(SystemIO.getAllLight()[21]);
        assertTrue(SystemIO.setLightOn(21));
        assertEquals("2:4", new String(Files.readAllBytes(led.toPath())));
        assertTrue(SystemIO.isLightOn(21));
        assertTrue(SystemIO.setLightOff(21));
        assertEquals("2:0", new String(Files.readAllBytes(led.toPath())));
        assertFalse(SystemIO.isLightOn(21));
        // the driver shows its state as nine rows; column 0 is the row's top bit
        Files.write(led.toPath(), "00:00:04:00:00:00:00:00:80\n".getBytes());
        boolean[] lights = SystemIO.getAllLight();
        assertTrue(lights[21] && lights[64] && SystemIO.isLightOn(21));
        assertFalse(lights[20] || lights[22] || lights[71]);
    }

    private static Object call(SerialPortManager m, String name, Object... args) {
        try {
            for (Method k : SerialPortManager.class.getMethods()) {
                if (k.getName().equals(name)) {
                    return k.invoke(m, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ttyS0 and ttyMT0 as FIFOs (what a port sends comes back to it), closed while the reader waits
    // in its read, then opened again: that reader ends after its last read, and the port sends and
    // reads on its new node
    @Test
    public void serialPortOpenedAgainWorksAndItsOldReaderEnds() throws Exception {
        System.setProperty("serialport.dir", dir.getRoot().getPath());
        for (String port : new String[]{"0", "MT0"}) {
            File node = new File(dir.getRoot(), port.equals("0") ? "ttyS0" : "ttyMT0");
            assertEquals(0, new ProcessBuilder("mkfifo", node.getPath()).start().waitFor());
            SerialPortManager m = new SerialPortManager();
            AtomicReference<Thread> old = new AtomicReference<>();
            StringBuffer got = new StringBuffer();
            assertTrue((Boolean) call(m, "openUart" + port, 115200));
            call(m, "uartData" + port, (SerildataProcess) (buf, n) -> {
                String s = new String(buf, 0, n);
                if (s.equals("w")) {
                    old.set(Thread.currentThread());
                } else {
                    if (s.equals("x")) { // the closed port's reader, woken by a write: the port opens again
                        call(m, "openUart" + port, 115200);
                    }
                    got.append(s);
                }
            });
            try (RandomAccessFile fifo = new RandomAccessFile(node, "rw")) {
                fifo.write('w');
                assertTrue(Devices.await(() -> old.get() != null && Arrays.stream(old.get().getStackTrace())
                        .limit(1).anyMatch(e -> e.getMethodName().equals("readBytes")), 5000));
                call(m, "closeUart" + port);
                fifo.write('x');
                assertTrue(Devices.await(() -> "x".contentEquals(got), 5000));
                old.get().join(2000);
                assertFalse(old.get().isAlive());
                call(m, "sendData2Uart" + port, "abc".getBytes());
                assertTrue(Devices.await(() -> "xabc".contentEquals(got), 5000));
                call(m, "closeUart" + port);
                fifo.write('z'); // wakes the new reader, which then ends
            }
        }
    }

    // "AT", id word, length, data: an extended frame (flag 0x02, id from bit 3) and a standard one (id from bit 21)
    @Test
    public void canFramesGiveStandardAndExtendedIds() {
        YiyunfuCAN can = new YiyunfuCAN();
        YiyunfuCAN.QUEUE_TYPE q = can.new QUEUE_TYPE();
        YiyunfuCAN.CAN_DATA msg = can.new CAN_DATA();
        for (long w : new long[]{0x18FF0102L << 3 | 0x02, 0x201L << 21}) {
            for (byte b : new byte[]{0x41, 0x54, (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, 1, 7}) {
                can.AddQueue(b, q);
            }
        }
        assertEquals(1, can.process_can_frame(q, msg));
        assertTrue(msg.exId);
        assertEquals(0x18FF0102L, msg.id);
        assertEquals(1, can.process_can_frame(q, msg));
        assertFalse(msg.exId);
        assertEquals(0x201L, msg.id);
    }

    // E0 frames through FMIMUHelper's ring of 500 bytes; once it has wrapped, a frame whose first
    // read ends after its type is taken when the rest comes
    @Test
    public void imuFrameSplitAfterItsTypeIsTakenWhole() {
        FMIMUHelper imu = new FMIMUHelper();
        FMIMUHelper.QUEUE_TYPE q = imu.new QUEUE_TYPE();
        FMIMUHelper.XBOW_PACKET p = imu.new XBOW_PACKET();
        byte[] f = new byte[116]; // B5 62, type 01 E0, length 108 (LE), payload, Fletcher-8 check
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = 1;
        f[3] = (byte) 0xE0;
        f[4] = 108;
        Arrays.fill(f, 6, 114, (byte) 0x11);
        int c1 = 0, c2 = 0;
        for (int i = 2; i < 114; i++) {
            c1 += f[i];
            c2 += c1;
        }
        f[114] = (byte) c1;
        f[115] = (byte) c2;
        for (int k = 0; k < 5; k++) {
            for (byte b : f) {
                imu.AddQueue(b, q);
            }
            assertEquals(1, imu.process_xbow_packet(q, p));
        }
        for (int i = 0; i < f.length; i++) {
            imu.AddQueue(f[i], q);
            if (i == 3) {
                assertEquals(0, imu.process_xbow_packet(q, p));
            }
        }
        assertEquals(1, imu.process_xbow_packet(q, p));
        assertEquals(0x01E0, p.packet_type);
    }

    // the record file closed when none is open (createfile not called yet, or it failed)
    @Test
    public void recordFileClosedWhenNoneIsOpen() {
        Object writer = ReflectionHelpers.getStaticField(CollectionDataUtil.class, "writer");
        ReflectionHelpers.setStaticField(CollectionDataUtil.class, "writer", null);
        try {
            CollectionDataUtil.closefile();
        } finally {
            ReflectionHelpers.setStaticField(CollectionDataUtil.class, "writer", writer);
        }
    }
}

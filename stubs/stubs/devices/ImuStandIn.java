/*
 * Stand-in, written for this project, for the IMU board (GNSS source 2) on the display's IMU port.
 * It opens the device end of a pty pair (socat) and, once given a position, sends it ten times a
 * second as the E0 packet the display takes it from (WorkDevices, FMIMUHelper.ParseE0Data):
 * "B5 62", class 0x01, id 0xE0, length 108 (little-endian), the payload (gps_status at 8; lon and
 * lat in degrees x 10000000 at 36 and 40, alt in cm at 44, each int32 little-endian; the rest 0),
 * then the Fletcher-8 check (CK_A, CK_B) over class, id, length and payload. What the display
 * sends is read and dropped.
 * Alone: java -cp target/classes stubs.devices.ImuStandIn <device end> [lat lon height status]
 */
package stubs.devices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImuStandIn {
    private final FileInputStream in;
    private final FileOutputStream out;
    private volatile byte[] frame;

    public ImuStandIn(String device) throws IOException {
        RandomAccessFile file = new RandomAccessFile(device, "rw");
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
    }

    /** Sends this position from now on: degrees, metres, the board's status (6 fixed). */
    public void position(double lat, double lon, double height, int status) {
        byte[] f = new byte[8 + 108];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = 0x01;
        f[3] = (byte) 0xE0;
        f[4] = 108;
        f[6 + 8] = (byte) status;
        int[] values = {(int) Math.round(lon * 1e7), (int) Math.round(lat * 1e7), (int) Math.round(height * 100)};
        for (int v = 0; v < values.length; v++) {
            for (int i = 0; i < 4; i++) {
                f[6 + 36 + 4 * v + i] = (byte) (values[v] >> (8 * i));
            }
        }
        int a = 0, b = 0;
        for (int i = 2; i < 6 + 108; i++) {
            a = (a + (f[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        f[6 + 108] = (byte) a;
        f[7 + 108] = (byte) b;
        frame = f;
    }

    /** Sends nothing from now on. */
    public void silence() {
        frame = null;
    }

    public void start() {
        Thread sender = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    byte[] now = frame;
                    if (now != null) {
                        out.write(now);
                    }
                }
            } catch (Exception e) {
                System.err.println("IMU stand-in stopped: " + e);
            }
        }, "imu-stand-in");
        sender.setDaemon(true);
        sender.start();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                while (in.read(buf) >= 0) {
                    // commands are not answered
                }
            } catch (IOException e) {
                System.err.println("IMU stand-in input closed: " + e);
            }
        }, "imu-stand-in-commands");
        reader.setDaemon(true);
        reader.start();
    }

    public static void main(String[] args) throws Exception {
        ImuStandIn imu = new ImuStandIn(args[0]);
        imu.position(args.length > 4 ? Double.parseDouble(args[1]) : 39.975, args.length > 4 ? Double.parseDouble(args[2]) : 116.4,
                args.length > 4 ? Double.parseDouble(args[3]) : 45.0, args.length > 4 ? Integer.parseInt(args[4]) : 6);
        imu.start();
        Thread.currentThread().join();
    }
}

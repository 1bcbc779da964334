/*
 * Stand-in, written for this project, for the levelling controller (valve ECU with tilt sensor,
 * handle keys and radio) on the display's controller port. It speaks the project's own message
 * set in the serial CAN framing the display decodes with YiyunfuCAN:
 * "AT", id word (standard id << 21, big-endian), length, up to 8 data bytes. It opens the device
 * end of a pty pair (socat), sends its status (0x101) five times a second, answers the identity
 * request (0x205 -> 0x102) and the radio requests (0x202 / 0x203 / 0x204 -> 0x104), keeps the last
 * payload of each id the display sent and prints the valve frames (0x201) when they change.
 * Firmware update: each step (0x206 bootloader, 0x207 image info, 0x208 erase, 0x209 write,
 * 0x20A application) is answered by 0x105 [id hi, id lo, 1 ok]; the written bytes are kept
 * (image(), from the image info on).
 * Alone: java -cp target/classes stubs.devices.ControllerStandIn <device end>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ControllerStandIn {
    private final FileInputStream in;
    private final FileOutputStream out;
    private final PrintStream log;
    /** Default status: 12.60 V, 35 C, tilt 0.50 deg, tilt sensor ok. */
    public static final byte[] STATUS = {0x04, (byte) 0xEC, 35, 0x00, 0x32, 1};
    /** Default identity: version 3.1, dual receivers supported, user-defined keys, tilt sensor v12. */
    public static final byte[] IDENTITY = {3, 1, 1, 1, 12};
    /** Status payload sent 5 times a second (null: none). */
    public volatile byte[] status = STATUS;
    /** Identity answer. */
    public volatile byte[] identity = IDENTITY;
    private int freq = 4381250, protocol = 1, airRate = 96;
    private final Map<Integer, byte[]> last = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    /** log: where valve changes and requests are printed (null: quiet). */
    public ControllerStandIn(String device, PrintStream log) throws IOException {
        RandomAccessFile file = new RandomAccessFile(device, "rw");
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
        this.log = log;
    }

    /** The last payload the display sent with this id, null if none. */
    public byte[] last(int id) {
        return last.get(id);
    }

    /** The firmware image written since the last image info. */
    public byte[] image() {
        synchronized (image) {
            return image.toByteArray();
        }
    }

    public synchronized void send(int id, byte... data) {
        byte[] frame = new byte[7 + data.length];
        frame[0] = 'A';
        frame[1] = 'T';
        long word = (long) id << 21;
        for (int i = 0; i < 4; i++) {
            frame[2 + i] = (byte) (word >> (24 - 8 * i));
        }
        frame[6] = (byte) data.length;
        System.arraycopy(data, 0, frame, 7, data.length);
        try {
            out.write(frame);
        } catch (IOException e) {
            System.err.println("controller stand-in: " + e);
        }
    }

    public void start() {
        Thread sender = new Thread(() -> {
            while (true) {
                byte[] now = status;
                if (now != null) {
                    send(0x101, now);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "controller-stand-in-status");
        sender.setDaemon(true);
        sender.start();
        Thread reader = new Thread(this::readLoop, "controller-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        byte[] buf = new byte[2048];
        byte[] q = new byte[0];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                q = Arrays.copyOf(q, q.length + n);
                System.arraycopy(buf, 0, q, q.length - n, n);
                int p = 0;
                while (q.length - p >= 7) {
                    if (q[p] != 'A' || q[p + 1] != 'T') {
                        p++;
                        continue;
                    }
                    int len = q[p + 6] & 0xFF;
                    if (q.length - p < 7 + Math.min(len, 8)) {
                        break;
                    }
                    long word = (q[p + 2] & 0xFFL) << 24 | (q[p + 3] & 0xFF) << 16 | (q[p + 4] & 0xFF) << 8 | (q[p + 5] & 0xFF);
                    onFrame((int) (word >> 21), Arrays.copyOfRange(q, p + 7, p + 7 + Math.min(len, 8)));
                    p += 7 + Math.min(len, 8);
                }
                q = Arrays.copyOfRange(q, p, q.length);
            }
        } catch (IOException e) {
            System.err.println("controller stand-in input closed: " + e);
        }
    }

    private void onFrame(int id, byte[] d) {
        byte[] before = last.put(id, d);
        switch (id) {
            case 0x201:
                if (log != null && !Arrays.equals(before, d)) {
                    log.println("[controller] valves left " + valve(d, 0) + " | right " + valve(d, 4));
                }
                break;
            case 0x202:
                freq = (d[0] & 0xFF) << 24 | (d[1] & 0xFF) << 16 | (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
                radioReply();
                break;
            case 0x203:
                protocol = d[0] & 0xFF;
                radioReply();
                break;
            case 0x204:
                radioReply();
                break;
            case 0x205:
                send(0x102, identity);
                break;
            case 0x207:
            case 0x209:
                synchronized (image) {
                    if (id == 0x207) {
                        image.reset();
                    } else {
                        image.write(d, 0, d.length);
                    }
                }
                // fall through: acknowledged
            case 0x206:
            case 0x208:
            case 0x20A:
                send(0x105, (byte) (id >> 8), (byte) id, (byte) 1);
                if (log != null && id != 0x209) {
                    log.println(String.format("[controller] update step 0x%X", id));
                }
                break;
        }
    }

    private void radioReply() {
        send(0x104, (byte) 1, (byte) (freq >> 24), (byte) (freq >> 16), (byte) (freq >> 8), (byte) freq, (byte) protocol, (byte) airRate);
        if (log != null) {
            log.println("[controller] radio " + freq / 10000.0 + " MHz, protocol " + protocol);
        }
    }

    private static String valve(byte[] d, int i) {
        String[] actions = {"hold", "lower", "raise"};
        int action = d[i] & 0xFF;
        return (action < 3 ? actions[action] : "?" + action) + " " + (d[i + 1] & 0xFF) + "% "
                + ((d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF)) + " ms";
    }

    public static void main(String[] args) throws Exception {
        new ControllerStandIn(args[0], System.out).start();
        Thread.currentThread().join();
    }
}

/*
 * Stand-in, written for this project, for the GNSS receiver (a Unicore UB482/UM482 board on the
 * display's receiver port). It opens the device end of a pty pair (made by socat; the display
 * opens the other end through android_serialport_api.SerialPort) and plays NMEA lines in a loop,
 * one epoch (a GGA and the lines up to the next GGA) per period, on whole multiples of it: the
 * period given, or the one between the first two GGA times of the lines (the file's own rate). Each command line the
 * display sends is kept and answered as the board does: "$command,<command>,response: OK", and
 * for "versiona" a VERSIONA log naming the board (UM482, or UB482 when set).
 * Firmware update, the loader's side: "T@T@" stops the NMEA and is answered with the prompt '>',
 * which the loader then repeats while it waits for a choice; "2" receives an image by XMODEM-1K
 * ('C' each second until the first frame; each 1029-byte frame checked by its number and
 * CRC-16/XMODEM, ACK or NAK; EOT ends it) and writes it, without the last frame's 0x1A padding,
 * to <device end>.image, keeping each image in images; "6" restarts the board (the NMEA again).
 * Alone: java -cp target/classes stubs.devices.ReceiverStandIn <device end> [nmea file] [period ms]
 * (default file stubs/data/field.nmea).
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReceiverStandIn {
    private final FileInputStream in;
    private final FileOutputStream out;
    private final PrintStream log;
    private volatile List<String> lines = new ArrayList<>();
    private volatile long periodMs = 1000;
    /** Command lines received from the display, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** The board named in the VERSIONA answer. */
    public volatile String board = "UM482";
    /** Where the loader writes the image it received. */
    public final File image;
    /** The images received, in order. */
    public final List<byte[]> images = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The block of the next transfer whose first frame is answered NAK, as after line noise (0: none). */
    public volatile int nakBlock;
    // loader: 0 off (NMEA, commands), 1 menu (prompting), 2 XMODEM receive
    private volatile int loader;
    private volatile int blocks, frameLen;
    private volatile long lastC;
    private final byte[] frame = new byte[1029];
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** log: where received commands are printed (null: quiet). */
    public ReceiverStandIn(String device, PrintStream log) throws IOException {
        RandomAccessFile file = new RandomAccessFile(device, "rw");
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
        this.log = log;
        image = new File(device + ".image");
    }

    /** Plays these lines from now on; periodMs <= 0 takes the period from their GGA times. */
    public void play(List<String> nmea, long periodMs) {
        this.periodMs = periodMs > 0 ? periodMs : filePeriod(nmea);
        this.lines = new ArrayList<>(nmea);
    }

    private static long filePeriod(List<String> nmea) {
        List<Double> times = new ArrayList<>();
        for (String line : nmea) {
            String[] f = line.split(",");
            if (line.startsWith("$") && line.length() > 6 && line.startsWith("GGA", 3) && f.length > 1 && f[1].length() >= 6) {
                String t = f[1];
                times.add(Integer.parseInt(t.substring(0, 2)) * 3600 + Integer.parseInt(t.substring(2, 4)) * 60
                        + Double.parseDouble(t.substring(4)));
            }
        }
        return times.size() < 2 || times.get(1) <= times.get(0) ? 1000 : Math.round((times.get(1) - times.get(0)) * 1000);
    }

    public void start() {
        Thread player = new Thread(this::playLoop, "receiver-stand-in");
        player.setDaemon(true);
        player.start();
        Thread reader = new Thread(this::readLoop, "receiver-stand-in-commands");
        reader.setDaemon(true);
        reader.start();
    }

    private void playLoop() {
        int i = 0;
        List<String> playing = null;
        try {
            while (true) {
                if (loader != 0) {
                    Thread.sleep(20);
                    if (loader == 1) {
                        write("\r\n>");
                    } else {
                        sendC();
                    }
                    continue;
                }
                // epochs on whole multiples of the period, as a receiver keeps them on the GPS second
                // (waited in steps, so the loader starts prompting at once)
                long wait = periodMs - System.currentTimeMillis() % periodMs;
                Thread.sleep(Math.min(wait, 20));
                if (wait > 20 || loader != 0) {
                    continue;
                }
                List<String> now = lines;
                if (now != playing) {
                    playing = now;
                    i = 0;
                }
                if (now.isEmpty()) {
                    continue;
                }
                StringBuilder epoch = new StringBuilder();
                do {
                    epoch.append(now.get(i)).append("\r\n");
                    i = (i + 1) % now.size();
                } while (!now.get(i).startsWith("GGA", 3) && i != 0);
                write(epoch.toString());
            }
        } catch (Exception e) {
            System.err.println("receiver stand-in stopped: " + e);
        }
    }

    private synchronized void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    // 'C' each second until the first frame begins (checked under the lock the frame's bytes take)
    private synchronized void sendC() throws IOException {
        if (blocks == 0 && frameLen == 0 && System.currentTimeMillis() - lastC >= 1000) {
            lastC = System.currentTimeMillis();
            write("C");
        }
    }

    // one byte of an XMODEM-1K transfer
    private synchronized void xmodem(byte b) throws IOException {
        if (frameLen == 0 && b == 0x04) {
            byte[] data = received.toByteArray();
            int n = data.length;
            while (n > Math.max(0, (blocks - 1) * 1024) && data[n - 1] == 0x1A) {
                n--;
            }
            images.add(Arrays.copyOf(data, n));
            Files.write(image.toPath(), images.get(images.size() - 1));
            loader = 1;
            write("\u0006");
            return;
        }
        frame[frameLen++] = b;
        if (frame[0] != 0x02) {
            frameLen = 0;
            return;
        }
        if (frameLen < frame.length) {
            return;
        }
        frameLen = 0;
        if (blocks + 1 == nakBlock) {
            nakBlock = 0;
            write("\u0015");
            return;
        }
        int no = frame[1] & 0xFF;
        boolean ok = (frame[2] & 0xFF) == (~no & 0xFF) && crc16(frame, 3, 1024) == ((frame[1027] & 0xFF) << 8 | (frame[1028] & 0xFF));
        if (ok && no == ((blocks + 1) & 0xFF)) {
            received.write(frame, 3, 1024);
            blocks++;
        }
        // a repeated frame (its ACK lost) is acknowledged again
        write(ok && no == (blocks & 0xFF) ? "\u0006" : "\u0015");
    }

    // CRC-16/XMODEM: polynomial 0x1021, initial 0
    private static int crc16(byte[] buf, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private void readLoop() {
        StringBuilder line = new StringBuilder();
        byte[] buf = new byte[2048];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                for (int k = 0; k < n; k++) {
                    if (loader == 2) {
                        xmodem(buf[k]);
                        continue;
                    }
                    char c = (char) (buf[k] & 0xFF);
                    if (c != '\n') {
                        line.append(c);
                        if (line.indexOf("T@T@") >= 0) {
                            line.setLength(0);
                            if (loader == 0) {
                                loader = 1;
                                write(">");
                            }
                        }
                        continue;
                    }
                    String command = line.toString().trim();
                    line.setLength(0);
                    if (command.isEmpty()) {
                        continue;
                    }
                    commands.add(command);
                    if (log != null) {
                        log.println("[receiver] got: " + command);
                    }
                    if (loader == 1) {
                        if (command.equals("2")) {
                            received.reset();
                            blocks = 0;
                            loader = 2;
                            sendC();
                        } else if (command.equals("6")) {
                            loader = 0;
                        }
                        continue;
                    }
                    if (command.equalsIgnoreCase("versiona")) {
                        write("#VERSIONA,97,GPS,FINE,2250,0,0,0,0,0;\"" + board + "\",\"R4.10Build5251\",\"HRPT00-S10C-P\",\"2310415000001\",\"\",\"2021/11/26\"*5e3ed7e4\r\n");
                    }
                    write("$command," + command + ",response: OK*00\r\n");
                }
            }
        } catch (IOException e) {
            System.err.println("receiver stand-in input closed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn(args[0], System.out);
        List<String> nmea = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/data/field.nmea"));
        receiver.play(nmea, args.length > 2 ? Long.parseLong(args[2]) : 0);
        receiver.start();
        Thread.currentThread().join();
    }
}

/*
 * Stand-in, written for this project, for the display's inner radio (SysPara.gHasInnaRadio),
 * speaking the project's own command set: ASCII lines ending CRLF,
 * "+++", "AT+FREQ=<MHz>", "AT+PROTOCOL=<n>", "AT+RATE=<baud>", "AT&W", "ATO", each answered "OK";
 * "AT+PARA?" is answered by Version=, ID=, TxFreq=, RxFreq=, Protocol=, WirelessLinkRate= lines
 * with the values set so far. It opens the device end of a pty pair (socat) and keeps the
 * commands it got.
 * Alone: java -cp target/classes stubs.devices.RadioStandIn <device end>
 */
package stubs.devices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RadioStandIn {
    private final FileInputStream in;
    private final FileOutputStream out;
    private final PrintStream log;
    private String freq = "438.1250", protocol = "1", rate = "9600";
    /** Command lines received from the display, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    /** log: where the commands are printed (null: quiet). */
    public RadioStandIn(String device, PrintStream log) throws IOException {
        RandomAccessFile file = new RandomAccessFile(device, "rw");
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
        this.log = log;
    }

    public void start() {
        Thread reader = new Thread(this::readLoop, "radio-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        StringBuilder line = new StringBuilder();
        byte[] buf = new byte[256];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                for (int k = 0; k < n; k++) {
                    char c = (char) buf[k];
                    if (c != '\n') {
                        line.append(c);
                    } else if (line.toString().trim().length() > 0) {
                        onCommand(line.toString().trim());
                        line.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("radio stand-in input closed: " + e);
        }
    }

    private void onCommand(String command) throws IOException {
        commands.add(command);
        if (log != null) {
            log.println("[radio] got: " + command);
        }
        String reply = "OK";
        if (command.startsWith("AT+FREQ=")) {
            freq = command.substring(8);
        } else if (command.startsWith("AT+PROTOCOL=")) {
            protocol = command.substring(12);
        } else if (command.startsWith("AT+RATE=")) {
            rate = command.substring(8);
        } else if (command.equals("AT+PARA?")) {
            reply = "Version=1.0\r\nID=1\r\nTxFreq=" + freq + "\r\nRxFreq=" + freq + "\r\nProtocol=" + protocol
                    + "\r\nWirelessLinkRate=" + rate;
        }
        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    public static void main(String[] args) throws Exception {
        new RadioStandIn(args[0], System.out).start();
        Thread.currentThread().join();
    }
}

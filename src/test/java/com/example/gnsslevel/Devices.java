package com.example.gnsslevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.gnsslevel.Activity.WorkActivity;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.devices.ControllerStandIn;
import stubs.devices.ImuStandIn;
import stubs.devices.RadioStandIn;
import stubs.devices.ReceiverStandIn;

/**
 * The device stand-ins for a run or a test: once per JVM, a pty pair per device tty that
 * WorkActivity.choosePorts names (socat, in a fresh run directory that serialport.dir points to),
 * with the receiver, controller, inner-radio and IMU stand-ins on the device ends. The receiver
 * starts silent: play(...) gives it NMEA (the IMU: imu().position(...)). A test that uses the
 * devices ends with silence(); one that needs the controller link sets
 * WorkActivity.gTimerContorlTriger and the controller's status itself.
 */
public final class Devices {
    private static File dir;
    private static ReceiverStandIn receiver;
    private static ControllerStandIn controller;
    private static RadioStandIn radio;
    private static ImuStandIn imu;

    private Devices() {
    }

    /** log: where the stand-ins print what they get (null: quiet). */
    public static synchronized void start(PrintStream log) throws Exception {
        if (dir != null) {
            return;
        }
        File run = Files.createTempDirectory("gnsslevel-devices").toFile();
        String[] ttys = WorkActivity.choosePorts();
        List<Process> socats = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            socats.forEach(Process::destroy);
            Arrays.stream(run.listFiles()).forEach(File::delete);
            run.delete();
        }));
        for (String tty : ttys) {
            socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + new File(run, tty),
                    "pty,raw,echo=0,link=" + new File(run, tty + ".dev")).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        }
        long end = System.currentTimeMillis() + 10000;
        while (!Arrays.stream(ttys).allMatch(t -> new File(run, t).exists() && new File(run, t + ".dev").exists())) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("socat made no ptys in " + run);
            }
            Thread.sleep(20);
        }
        System.setProperty("serialport.dir", run.getPath());
        receiver = new ReceiverStandIn(new File(run, ttys[0] + ".dev").getPath(), log);
        controller = new ControllerStandIn(new File(run, ttys[1] + ".dev").getPath(), log);
        radio = new RadioStandIn(new File(run, ttys[2] + ".dev").getPath(), log);
        imu = new ImuStandIn(new File(run, ttys[3] + ".dev").getPath());
        receiver.start();
        controller.start();
        radio.start();
        imu.start();
        dir = run;
    }

    /** The receiver plays these NMEA lines in a loop, one epoch per periodMs (0: the lines' own rate). */
    public static void play(String nmea, long periodMs) {
        receiver.play(Arrays.asList(nmea.split("\r?\n")), periodMs);
    }

    /**
     * The devices fall quiet: the receiver stops playing (its measured sentence rates back to 0,
     * its board the UM482 again),
     * the IMU board stops sending,
     * the controller stops its status frames (its identity back to the default) and the display's
     * controller timer is paused (gTimerContorlTriger, as during a controller update), so no
     * device changes what the next tests set themselves.
     */
    public static void silence() throws InterruptedException {
        if (dir == null) {
            return;
        }
        receiver.play(new ArrayList<String>(), 100);
        receiver.board = "UM482";
        imu.silence();
        controller.status = null;
        controller.identity = ControllerStandIn.IDENTITY;
        WorkActivity.gTimerContorlTriger = false;
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Arrays.fill(WorkActivity.gGNSSSentenceRate, 0);
    }

    public static ReceiverStandIn receiver() {
        return receiver;
    }

    public static ControllerStandIn controller() {
        return controller;
    }

    public static RadioStandIn radio() {
        return radio;
    }

    public static ImuStandIn imu() {
        return imu;
    }

    /** Turns the main looper (events, handlers) until done, at most ms; returns done's last value. */
    public static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}

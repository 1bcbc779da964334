/*
 * Stand-in, written for this project, for android_serialport_api.SerialPort (the small JNI
 * serial-port library the app is built against). It keeps the library's Java face:
 * new SerialPort(File device, int baudrate, int flags), getInputStream(), getOutputStream(),
 * close().
 *
 * Differences from the real library:
 * - No native code and no termios: the node is opened read/write, as the real one does, but the
 *   baud rate and flags are not applied. Whoever creates the node sets its mode; for a pty made by
 *   socat use e.g. "pty,raw,echo=0,link=<dir>/ttyS6".
 * - Device paths are redirected. A path under /dev/ (e.g. /dev/ttyS6) is opened as
 *   <dir>/<same file name> (e.g. <dir>/ttyS6), where <dir> is the system property
 *   "serialport.dir", or <java.io.tmpdir>/serialport when it is not set. A real /dev node of the
 *   machine is never opened. Other paths are opened as given.
 * - A missing node fails with IOException (nothing is created), like the real open().
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

    /** System property naming the directory that stands in for /dev. */
    public static final String DIR_PROPERTY = "serialport.dir";

    private final RandomAccessFile mFile;
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File node = resolve(device);
        if (!node.exists()) {
            throw new IOException("no such device node: " + node + " (for " + device + ")");
        }
        if (!node.canRead() || !node.canWrite()) {
            throw new SecurityException("no read/write access to " + node);
        }
        // "rw" is O_RDWR (with O_CREAT, harmless here since the node exists). Opening read/write
        // does not block on a FIFO, unlike a read-only open.
        mFile = new RandomAccessFile(node, "rw");
        FileDescriptor fd = mFile.getFD();
        mFileInputStream = new FileInputStream(fd);
        mFileOutputStream = new FileOutputStream(fd);
    }

    /**
     * The file actually opened for device: /dev/X maps to <serialport.dir>/X.
     */
    public static File resolve(File device) {
        String path = device.getAbsolutePath();
        if (path.startsWith("/dev/")) {
            return new File(getDir(), device.getName());
        }
        return device;
    }

    public static File getDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "serialport").getPath();
        }
        return new File(dir);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

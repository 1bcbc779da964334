/*
 * Connects a non-blocking TCP channel with a polled timeout and writes whole messages through one
 * reusable buffer. Call connect first; write returns -1 until the channel is connected, and close
 * nulls the channel.
 */
package app.util;

import com.tp.tpservice.common.TPConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SocketClient {
    public SocketChannel channel = null;
    final public transient Object writeLock = new Object();
    public int timeoutMillis = 0;
    public int elapsedMillis = 0;

    public ByteBuffer buffer = ByteBuffer.allocate(TPConfig.TPSize.ARRAY_MAX_BUF);
    /**
     * The timeout is given in seconds and stored in milliseconds, so 3 becomes 3000.
     */
    public SocketClient(int timeoutSeconds) {
        timeoutMillis = timeoutSeconds * 1000;
    }

    public boolean connect(String ip, int port) {
        elapsedMillis = 0;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.socket().setSoTimeout(timeoutMillis);
            channel.connect(new InetSocketAddress(ip, port));
            // Polls finishConnect every 50 ms. A 3000 ms timeout allows about 60 sleeps; a timeout
            // of 0 fails after the first unfinished check.
            while (true) {
                if (channel.finishConnect()) {
                    return true;
                }
                if (elapsedMillis >= timeoutMillis) {
                    return false;
                }
                elapsedMillis += 50;
                ThreadUtil.sleep(50);
                if (elapsedMillis >= timeoutMillis) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    public int write(byte[] msg, int msgLen) {
        // The lock guards the shared buffer, so concurrent writers cannot interleave their bytes.
        synchronized (writeLock) {
            if (channel == null || !channel.isConnected()) {
                return -1;
            }
            int bytesWritten = 0;
            buffer.clear();
            // msgLen must not exceed the buffer capacity; put runs outside the try, so an overflow
            // propagates to the caller.
            buffer.put(msg, 0, msgLen);
            buffer.flip();
            try {
                // A non-blocking write may accept 0 bytes, so this loop spins until everything is
                // drained.
                while (buffer.hasRemaining()) {
                    bytesWritten += channel.write(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil2.log(this, e.getMessage());
                return -1;
            }
            if (bytesWritten != msgLen) {
                return -1;
            }
            return 0;
        }
    }

    public int close() {
        try {
            if (channel != null) {
                channel.close();
                // Clearing the reference makes later writes return -1 instead of using a closed
                // channel.
                channel = null;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}

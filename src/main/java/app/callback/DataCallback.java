/*
 * Abstract receiver for a data stream: subclasses handle bytes in onData, closure in onClose and
 * refreshes in onRefresh. Because mainHandler is bound to the main looper, sending it message 100
 * from any thread runs onRefresh on the main thread.
 */
package app.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class DataCallback {

    public Handler mainHandler = null;

    public DataCallback() {
        mainHandler = new MainHandler(Looper.getMainLooper());
    }

    public abstract void onClose();

    public abstract void onData(byte[] data, int length);

    public abstract void onRefresh();

    // Runs on the main looper; message 100 triggers onRefresh().
    public class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                onRefresh();
            }
        }
    }
}

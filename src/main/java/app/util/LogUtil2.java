/*
 * Formats log lines tagged with the owner's simple class name and hands their bytes to two
 * consumers: the SDK's stream listener, through a Handler on the main looper, and the SDK's rules
 * wrapper. Lines are also printed to logcat when the local debug level is configured.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPLogger;
import com.tp.tpservice.common.TPSdkContext;
import com.tp.tpservice.tplog.TPRulesWrapper;
import com.tp.tpservice.tplog.common.TPLogType;
import com.tp.tpservice.utils.OnLogStreamDataListener;

public class LogUtil2 {
    /**
     * Bound to the main looper, so listener callbacks always run on the main thread.
     */
    public static Handler handler;
    public static final Object lock = new Object();

    public static class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OnLogStreamDataListener logStreamDataListener = TPSdkContext.getInstance().getOnLogStreamDataListener();
            if (logStreamDataListener != null) {
                // Only arg1 (log type), obj (bytes) and arg2 (length) are read; msg.what is
                // ignored.
                logStreamDataListener.onReceive(TPLogType.convertToTPLogType(msg.arg1), (byte[]) msg.obj, msg.arg2);
            }
        }
    }

    static {
        handler = new LogHandler(Looper.getMainLooper());
    }

    public static void log(Object owner, String msg) {
        // Only this two-argument form serializes callers on lock; the three-argument form does not
        // lock.
        synchronized (lock) {
            log(owner, TPLogType.TPLOG_TYPE_SDK, msg);
        }
    }

    public static void log(Object owner, TPLogType tplogType, String msg) {
        // Empty or null messages skip both consumers but can still reach logcat below.
        if (!TextUtils.isEmpty(msg)) {
            String finalMsg = owner.getClass().getSimpleName() + ":" + msg;
            // The same tempBinary array goes to both the handler and the rules wrapper.
            byte[] tempBinary = finalMsg.getBytes();
            int tempLen = tempBinary.length;
            postMessage(4, TPLogType.convertToValue(tplogType), tempLen, tempBinary);
            TPRulesWrapper rules = TPSdkContext.getInstance().getRulesWrapper();
            if (rules != null) {
                rules.processDataStream(tplogType, tempBinary, tempLen);
            }
        }
        if (TPConfig.tpLoggerLevel == TPLogger.TP_LOGGER_LOCAL_DEBUG) {
            Log.e("TPService", owner.getClass().getSimpleName() + "[" + tplogType + "] : " + msg);
        }
    }

    /**
     * arg1 carries the numeric log type, arg2 the byte length and obj the payload.
     */
    public static void postMessage(int msgType, int logType, int length, Object data) {
        Message msg = Message.obtain();
        msg.what = msgType;
        msg.arg1 = logType;
        msg.arg2 = length;
        msg.obj = data;
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            Log.e("TPService", "logUtil The environment is not ready");
        }
    }
}

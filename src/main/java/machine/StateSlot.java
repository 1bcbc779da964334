/*
 * Tracks one state machine's current state, an attempt count for each state, a timeout and a task
 * level. Subclasses supply the starting state through createInitialValue, which the constructor
 * calls before a subclass's own field initializers run. Reads and writes of current and counts go
 * through methods synchronized on the instance, so counting always applies to whichever state is
 * current at that moment.
 */
package machine;

import com.tp.tpservice.common.TPConfig;
import com.tp.tpservice.common.TPTaskLevel;

import java.util.HashMap;

/*
 * save the main control data to monitor the execution statue
 */
public abstract class StateSlot<T> {

    public T current = null;
    public int errorCode;
    public HashMap<T, Integer> counts = null;
    public int timeoutSeconds;
    /**
     * isTimedOut measures from this value; this class never assigns it, so it stays 0 until a
     * caller sets it.
     */
    public long lastUpdateTime;
    public Object extra;
    public TPTaskLevel level;

    public StateSlot(int timeoutSeconds) {
        this(timeoutSeconds, TPTaskLevel.TP_TASK_COMMON);
    }

    public StateSlot(int timeoutSeconds, TPTaskLevel LEVEL) {
        this.current = createInitialValue();
        this.timeoutSeconds = timeoutSeconds;
        this.counts = new HashMap<>();
        this.level = LEVEL;
    }

    public abstract T createInitialValue();

    public synchronized T getCurrent() {
        return current;
    }

    /**
     * True once more than timeoutSeconds times 1000 ms have passed; with a timeout of 30 and a
     * last update 31 s ago, 31000 > 30000 gives true.
     */
    public boolean isTimedOut() {
        boolean result = false;
        long now = System.currentTimeMillis();
        long elapsedMillis = now - lastUpdateTime;
        if (elapsedMillis > 1000 * timeoutSeconds) {
            result = true;
        }

        return result;
    }

    public synchronized boolean isOverLimit() {
        // Slots at the always-stay level are never over the limit, whatever their counts.
        if (level == TPTaskLevel.TP_TASK_ALWAYS_STAY) {
            return false;
        }
        T c = getCurrent();
        Integer i = counts.get(c);

        // A state seen for the first time is stored with count 0, so the limit check sees a count
        // from then on.
        if (i == null) {
            putCount(c, 0);
            i = 0;
        }

        if (i >= TPConfig.TP_NET_OPERATION_MAX_LIMIT) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void incrementCount() {
        T c = getCurrent();
        Integer i = counts.get(c);
        if (i == null) {
            i = 0;
        }

        // A count at Integer.MAX_VALUE is reset to 0 so that i++ cannot overflow; the stored value
        // then becomes 1.
        if (i >= Integer.MAX_VALUE) {
            i = 0;
        }

        i++;
        putCount(c, i);
    }

    public synchronized void setCurrent(T value) {
        this.current = value;
    }

    public synchronized void putCount(T c, int value) {
        counts.put(c, value);
    }

    public void putCurrentCount(int value) {
        T c = getCurrent();
        putCount(c, value);
    }
}

/*
 * Holds the shared control structures: a queue of StateInfo messages, a map from main-control
 * state to its StateSlot, and a list of delayed TaskEntry items. messages is a
 * CopyOnWriteArrayList, so addMessage and toString use it without locking. scheduledItems is a
 * plain ArrayList that schedule, clear and release change only while holding lock. stateSlots is a
 * HashMap that this class reads and writes without any lock.
 */
package machine;

import com.tp.tpservice.common.TPTaskLevel;
import com.tp.tpservice.machine.state.MainControlState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskManager {

    public CopyOnWriteArrayList<StateInfo> messages = new CopyOnWriteArrayList<>();
    public HashMap<MainControlState, StateSlot> stateSlots = new HashMap<>();
    public List<TaskEntry> scheduledItems = new ArrayList<>();
    /**
     * Guards scheduledItems; any code that reads or changes that list must synchronize on this
     * object too.
     */
    public final transient Object lock = new Object();

    /**
     * Appends to the end of the queue and always returns 0.
     */
    public int addMessage(StateInfo messageQueueItem) {
        messages.add(messageQueueItem);
        return 0;
    }

    @Override
    public String toString() {
        // Joins each queued state in queue order, each followed by a space; an empty queue gives
        // an empty string.
        String result = "";
        Iterator<StateInfo> iterator = messages.iterator();
        while (iterator.hasNext()) {
            StateInfo item = iterator.next();
            result = result + item.state;
            result = result + " ";
        }

        return result;
    }

    /**
     * Adds one TaskEntry per item, all with the same creation time and the same delay in
     * milliseconds (3 s becomes 3000). The 1000L literal keeps the multiplication in long. The
     * method always returns 0, and zero items add nothing.
     */
    public int schedule(int delaySeconds, TPTaskLevel LEVEL, StateInfo... items) {
        int result = 0;
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for (StateInfo i : items) {
                TaskEntry t = new TaskEntry(i, 1000L * delaySeconds, now, LEVEL);
                scheduledItems.add(t);
            }
        }
        return result;
    }

    /**
     * Replaces any slot already stored for the state; getStateSlot returns null for a state that
     * has none.
     */
    public void putStateSlot(MainControlState state, StateSlot context) {
        this.stateSlots.put(state, context);
    }

    public StateSlot getStateSlot(MainControlState state) {
        return this.stateSlots.get(state);
    }

    /**
     * Empties the queues and keeps the state slots; release() drops those too.
     */
    public void clear() {
        this.messages.clear();
        synchronized (lock) {
            this.scheduledItems.clear();
        }
    }

    public void release() {
        this.messages.clear();
        this.stateSlots.clear();
        synchronized (lock) {
            this.scheduledItems.clear();
        }
    }

    /**
     * Holds one scheduled message with its creation time, delay in milliseconds and task level; as
     * an inner class, each entry keeps a reference to its TaskManager.
     */
    public class TaskEntry {
        public TaskEntry(StateInfo message, long delayInMills, long createdTime, TPTaskLevel LEVEL) {
            this.message = message;
            this.createdTime = createdTime;
            this.delayMillis = delayInMills;
            this.level = LEVEL;
        }

        public StateInfo message;
        public long delayMillis;
        public long createdTime;
        public TPTaskLevel level;
    }
}

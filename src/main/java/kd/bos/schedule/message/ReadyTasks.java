package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.MessageType;

/**
 * Holds back the dispatch of a message type while its running set is full, one instance per
 * MessageType. RunningTasks.dispose wakes it through _notify().
 */
public class ReadyTasks {
    private static final Map<MessageType, ReadyTasks> maps = new ConcurrentHashMap<MessageType, ReadyTasks>(8);

    private ReadyTasks() {
    }

    public static ReadyTasks getInstance(MessageType messageType) {
        return maps.computeIfAbsent(messageType, type -> new ReadyTasks());
    }

    /**
     * Returns once the running set holds fewer than maxSize messages. The size is checked under
     * this lock, so a dispose that frees a slot after the check still wakes the wait.
     */
    synchronized void waitForFreeSlot(RunningTasks runningTasks, int maxSize) throws InterruptedException {
        while (runningTasks.size() >= maxSize) {
            wait();
        }
    }

    public synchronized void _notify() {
        notifyAll();
    }
}

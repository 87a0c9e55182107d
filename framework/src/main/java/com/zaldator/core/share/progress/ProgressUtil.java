package com.zaldator.core.share.progress;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The progress of long processes, by key: the thread that works for a request carries the key
 * (setProgressKey), reports how far it is (0 to 100) and learns whether it was asked to stop.
 * A process started inside another reports in its own 0 to 100, which its parent maps onto the
 * part (from .. to) it gave it; ending a process moves its parent to the end of that part, and
 * ending the outermost one forgets the key.
 */
public class ProgressUtil {

    /** How far a process under a key is, its message and whether it was asked to stop. */
    public static class Progress {
        private volatile int percent;
        private volatile String message = "";
        private volatile boolean interrupted;
        private final Deque<double[]> ranges = new ArrayDeque<>();

        public int getPercent() {
            return percent;
        }

        public String getMessage() {
            return message;
        }

        public boolean isInterrupted() {
            return interrupted;
        }
    }

    private static final ThreadLocal<String> KEY = new ThreadLocal<>();
    private static final Map<String, Progress> PROGRESS = new ConcurrentHashMap<>();

    /** The current thread's progress key; a new one when it has none. */
    public static String getProgressKey() {
        String key = KEY.get();
        if (key == null) {
            key = UUID.randomUUID().toString();
            KEY.set(key);
        }
        return key;
    }

    public static void setProgressKey(String key) {
        KEY.set(key);
    }

    /** The progress under the key, or null when no process reported under it. */
    public static Progress getProgress(String key) {
        return PROGRESS.get(key);
    }

    /** Asks the process under the key to stop. */
    public static void interrupt(String key) {
        progress(key).interrupted = true;
    }

    private static Progress progress(String key) {
        return PROGRESS.computeIfAbsent(key, k -> new Progress());
    }

    private static Progress current() {
        return progress(getProgressKey());
    }

    /** Starts a process that takes the whole of the current one. */
    public static void startGroupProcess(String name, String mess) {
        startWrappedProcess(name, mess, 0, 100);
    }

    /** Starts a process whose 0 to 100 stand for from .. to of the current one. */
    public static void startWrappedProcess(String name, String mess, int from, int to) {
        Progress p = current();
        synchronized (p) {
            double[] parent = p.ranges.isEmpty() ? new double[] {0, 100} : p.ranges.peek();
            double span = parent[1] - parent[0];
            p.ranges.push(new double[] {parent[0] + span * from / 100, parent[0] + span * to / 100, 0});
            p.percent = (int) Math.round(p.ranges.peek()[0]);
            if (mess != null) {
                p.message = mess;
            }
        }
    }

    /** Ends the current process: its parent stands at the end of the part it gave it. */
    public static void endProcess() {
        Progress p = current();
        synchronized (p) {
            double[] range = p.ranges.poll();
            p.percent = (int) Math.round(range == null ? 100 : range[1]);
            double[] parent = p.ranges.peek();
            if (range != null && parent != null && parent[1] > parent[0]) {
                parent[2] = Math.round((range[1] - parent[0]) * 100 / (parent[1] - parent[0]));
            }
            if (p.ranges.isEmpty()) {
                // the outermost process is done: its progress is no longer kept
                PROGRESS.remove(getProgressKey());
            }
        }
    }

    public static void updateProcess(int percent) {
        updateProcessStatus(percent);
    }

    public static void updateProcessStatus(int percent) {
        updateProcessStatus(percent, null);
    }

    /** Reports how far (0 to 100) the current process is, with a message; says whether it may go on. */
    public static ProcessStatus updateProcessStatus(int percent, String mess) {
        Progress p = current();
        synchronized (p) {
            double[] range = p.ranges.isEmpty() ? null : p.ranges.peek();
            if (range != null) {
                range[2] = percent;
                p.percent = (int) Math.round(range[0] + (range[1] - range[0]) * percent / 100);
            } else {
                p.percent = percent;
            }
            if (mess != null) {
                p.message = mess;
            }
            return p.interrupted ? ProcessStatus.INTERRUPTED : ProcessStatus.RUNNING;
        }
    }

    /** Moves the current process on by the step (in its own 0 to 100). */
    public static ProcessStatus increaseProcessStatus(int step) {
        Progress p = current();
        int now;
        synchronized (p) {
            double[] range = p.ranges.peek();
            now = (int) (range == null ? p.percent : range[2]) + step;
        }
        return updateProcessStatus(Math.min(100, now), null);
    }
}

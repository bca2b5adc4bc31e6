/*
 * Holds the zoom ratio and the elapsed-realtime of its last change; setZoom updates both, and
 * idleTime measures from that change, which the auto-reset compares with
 * options.autoResetIdleTime.
 */
package app.task;

import android.os.SystemClock;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A scanner's zoom. While state is 2, TaskRunnable kind 0 resets a zoom above 1 once it has been
 * left unchanged for options.autoResetIdleTime milliseconds.
 */
public class ZoomController {
    public static final TaskLog logger = new TaskLog();

    public final Object lock = new Object();
    /**
     * Once set, the reset does not happen even when the zoom is idle and above 1.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    public final Options options = new Options();
    public int state;
    /**
     * A cancelled future also stops the reset.
     */
    public Future<?> resetFuture;
    public float zoomRatio = 1.0f;
    /**
     * Set at construction, so a fresh controller's idle time counts from when it was made;
     * elapsedRealtime is monotonic, so wall-clock changes do not affect it.
     */
    private long zoomChangedAt = SystemClock.elapsedRealtime();

    /** Milliseconds since the zoom last changed. */
    public long idleTime() {
        return SystemClock.elapsedRealtime() - zoomChangedAt;
    }

    /** Sets the zoom and restarts the idle time; the callback, if any, runs once it is set. */
    public void setZoom(float ratio, ZoomReason reason, Runnable callback) {
        zoomRatio = ratio;
        zoomChangedAt = SystemClock.elapsedRealtime();
        // Runs synchronously, after both fields are set, so it sees the new ratio and an idle time
        // of zero.
        if (callback != null) {
            callback.run();
        }
    }

    public static class Options {
        public long autoResetIdleTime;
    }
}

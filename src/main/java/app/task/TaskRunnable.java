/*
 * Runs one of many small background jobs, chosen by the integer kind and applied to the single
 * target object. Each branch of run casts target to the type it needs, so the kind and target
 * given to a constructor must match. The jobs include evicting idle pooled connections, draining a
 * sequential executor's queue, publishing a pending LiveData value, turning collected labeling
 * latencies into reports, resetting zoom, releasing a wake lock and clearing listener references.
 * Most branches do a single step and return; the pool-cleanup branch loops and blocks until its
 * pool is empty.
 */
package app.task;

import android.os.PowerManager;
import android.util.Log;

import actions.Action;
import androidx.lifecycle.LiveData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.vision.label.custom.internal.zze;
import com.google.mlkit.vision.label.defaults.internal.zzd;
import connections.PooledConnection;
import executors.PendingAction;
import executors.SequentialExecutor;
import futures.Cancellable;
import listeners.ListenerHolder;
import pooling.ConnectionCache;
import support.IntentWaiter;
import support.ReportBuilder;
import util.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.RandomAccess;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch run takes; kinds 0 to 16 have their own cases and any other value falls
     * through to the controller dispatch.
     */
    public final int kind;
    /**
     * The object the chosen branch works on; a target of the wrong type for the kind fails with a
     * ClassCastException inside run.
     */
    public final Object target;

    /**
     * General constructor; the caller must pair kind with a target of the type that branch casts
     * to.
     */
    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Binds to branch 2, which reports aggregated default image-labeling latencies from the
     * recorder.
     */
    public TaskRunnable(labeling.MetricsRecorder metricsRecorder, zzd defaultLabeler) {
        this.kind = 2;
        this.target = metricsRecorder;
    }

    /**
     * Binds to branch 9, the custom image-labeling counterpart of branch 2.
     */
    public TaskRunnable(customlabeling.MetricsRecorder metricsRecorder, zze customLabeler) {
        this.kind = 9;
        this.target = metricsRecorder;
    }

    /**
     * Binds to branch 6 with the callback as target.
     */
    public TaskRunnable(com.google.android.gms.common.api.internal.o_2 source, com.google.android.gms.common.api.internal.g0_2 callback) {
        this.kind = 6;
        this.target = callback;
    }

    /** Evicts idle connections from the pool, waiting between passes until nothing is left to watch. */
    private final void cleanUpIdleConnections() {
        // Each pass scans the pool once, then evicts one connection, sleeps or stops; a pass that
        // evicts loops again at once with no wait.
        while (true) {
            ConnectionCache pool = (ConnectionCache) this.target;
            long now = System.nanoTime();
            long waitNanos;
            boolean evict = false;
            PooledConnection longestIdle;
            synchronized (pool) {
                longestIdle = null;
                long longestIdleNanos = Long.MIN_VALUE;
                int idleCount = 0;
                int inUseCount = 0;
                // Connections with live allocations only count as in use; only idle ones compete
                // for longest idle time.
                for (PooledConnection connection : pool.connections) {
                    if (pool.activeAllocationCount(connection, now) > 0) {
                        inUseCount++;
                        continue;
                    }
                    idleCount++;
                    long idleNanos = now - connection.idleAtNanos;
                    if (idleNanos > longestIdleNanos) {
                        longestIdle = connection;
                        longestIdleNanos = idleNanos;
                    }
                }
                // Starts from the keep-alive time and shortens it to when the oldest idle
                // connection will expire.
                waitNanos = pool.keepAliveNanos;
                // Evicts when the oldest idle connection reached keep-alive or there are more idle
                // connections than allowed. Otherwise, with keep-alive 300 s and the oldest idle
                // for 120 s, the pass waits 180 s; with only in-use connections it waits the full
                // keep-alive.
                if (longestIdleNanos < waitNanos && idleCount <= pool.maxIdleConnections) {
                    if (idleCount > 0) {
                        waitNanos -= longestIdleNanos;
                    } else if (inUseCount == 0) {
                        // Nothing left in the pool: stop the cleanup loop.
                        pool.cleanupRunning = false;
                        waitNanos = -1L;
                    }
                } else {
                    // Removal happens under the pool lock, but the socket is closed only after the
                    // lock is released, so slow I/O does not block other pool users.
                    pool.connections.remove(longestIdle);
                    evict = true;
                }
            }
            if (evict) {
                IoUtils.closeQuietly(longestIdle.socket);
                // Zero wait skips sleeping so the next pass can check whether more connections
                // need evicting.
                waitNanos = 0L;
            }
            if (waitNanos == -1L) {
                return;
            }
            if (waitNanos > 0L) {
                // Object.wait takes milliseconds plus leftover nanoseconds, e.g. 1,500,000 ns
                // becomes 1 ms and 500,000 ns.
                long waitMillis = waitNanos / 1000000L;
                long remainingNanos = waitNanos - 1000000L * waitMillis;
                synchronized (pool) {
                    try {
                        // Waiting on the pool's monitor releases its lock while sleeping.
                        pool.wait(waitMillis, (int) remainingNanos);
                    } catch (InterruptedException e) {
                        // Interrupted: run the next cleanup pass right away.
                    }
                }
            }
        }
    }

    /**
     * Runs queued runnables one after another on the calling thread until the queue is empty,
     * using executor state 4 while draining and 1 once idle.
     */
    public void drainQueue() {
        boolean started = false;
        boolean interrupted = false;
        try {
            while (true) {
                Runnable runnable;
                // Taking a runnable and changing state share the queue's lock, so another thread
                // never sees an empty queue while state still says draining.
                synchronized (((SequentialExecutor) this.target).queue) {
                    if (!started) {
                        SequentialExecutor executor = (SequentialExecutor) this.target;
                        // Another drain is already running, so this one leaves without touching
                        // the queue.
                        if (executor.state == 4) {
                            return;
                        }
                        // Counts each drain that starts, once per call rather than once per
                        // runnable.
                        executor.runCount += 1L;
                        executor.state = 4;
                        started = true;
                    }
                    // Setting state back to 1 under the same lock as the empty poll lets the next
                    // submission start a new drain.
                    runnable = ((SequentialExecutor) this.target).queue.poll();
                    if (runnable == null) {
                        ((SequentialExecutor) this.target).state = 1;
                        return;
                    }
                }
                // Clears any interrupt before each runnable so one task's interrupt does not leak
                // into the next, while remembering that one happened.
                interrupted |= Thread.interrupted();
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // A failing runnable is logged and the drain goes on with the next one; Errors
                    // are not caught here.
                    TaskLog.error("SequentialExecutor", "Exception while executing runnable " + runnable, e);
                }
            }
        } finally {
            // Restores the interrupt flag that was cleared during the drain, so the caller still
            // sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ZoomController zoomController = (ZoomController) this.target;
                synchronized (zoomController.lock) {
                    // Auto-reset applies only while state is 2, the controller is open and its
                    // reset future is still live.
                    if (!(zoomController.state != 2 || zoomController.closed.get() || zoomController.resetFuture == null || zoomController.resetFuture.isCancelled())) {
                        // Resets only when zoomed in and idle for at least the configured
                        // auto-reset time; zoom 1.0 or shorter idle leaves it alone.
                        if (zoomController.zoomRatio > 1.0f && zoomController.idleTime() >= zoomController.options.autoResetIdleTime) {
                            ZoomController.logger.d("AutoZoom", "Reset zoom = 1");
                            zoomController.setZoom(1.0f, ZoomReason.SCANNER_AUTO_ZOOM_AUTO_RESET, null);
                        }
                    }
                }
                return;
            case 1:
                LiveData liveData = (LiveData) this.target;
                Object pendingData;
                // Swaps out the pending value and marks the slot as NOT_SET under the lock, so
                // each posted value is taken exactly once.
                synchronized (liveData.dataLock) {
                    pendingData = liveData.pendingData;
                    liveData.pendingData = LiveData.NOT_SET;
                }
                // setValue runs outside the lock so observers called from it cannot block posters.
                liveData.setValue(pendingData);
                return;
            case 2:
                labeling.MetricsRecorder metricsRecorder = (labeling.MetricsRecorder) this.target;
                labeling.EventType eventType = labeling.EventType.AGGREGATED_ON_DEVICE_IMAGE_LABEL_DETECTION;
                HashMap aggregates = metricsRecorder.aggregates;
                // A missing aggregate means nothing was recorded for this event type, so nothing
                // is reported.
                labeling.Aggregate aggregate = (labeling.Aggregate) aggregates.get(eventType);
                if (aggregate != null) {
                    labeling.KeySetView keySet = aggregate.keySet;
                    if (keySet == null) {
                        // The key view is created lazily and cached.
                        keySet = aggregate.keySet = new labeling.KeySetView(aggregate, aggregate.samples);
                    }
                    // Builds and sends one report per key of the aggregated samples.
                    for (Object key : keySet) {
                        List samples = aggregate.samples.get(key);
                        if (samples == null) {
                            // A key with no sample list gets an empty list in its place.
                            samples = new ArrayList(3);
                        }
                        // Copies the samples into a fresh list so sorting does not reorder the
                        // aggregate's own data.
                        List arrayList = new ArrayList(samples instanceof RandomAccess
                                ? new labeling.RandomAccessWrappedList(aggregate, key, samples, null)
                                : new WrappedList(aggregate, key, samples, null));
                        // Sorting comes first because the percentile helper is given the sorted
                        // copy. E.g. [30, 10, 20] becomes [10, 20, 30], sum 60, mean 20.
                        Collections.sort(arrayList);
                        LatencyStats latencyStats = new LatencyStats();
                        int count = arrayList.size();
                        long sum = 0;
                        for (int i = 0; i < count; i++) {
                            sum += (Long) arrayList.get(i);
                        }
                        // Masking with Long.MAX_VALUE clears the sign bit, so each stored
                        // statistic is non-negative.
                        latencyStats.mean = (sum / count) & Long.MAX_VALUE;
                        latencyStats.max = labeling.MetricsRecorder.mPercentile(arrayList, 100.0d) & Long.MAX_VALUE;
                        latencyStats.p75 = labeling.MetricsRecorder.mPercentile(arrayList, 75.0d) & Long.MAX_VALUE;
                        latencyStats.median = labeling.MetricsRecorder.mPercentile(arrayList, 50.0d) & Long.MAX_VALUE;
                        latencyStats.p25 = labeling.MetricsRecorder.mPercentile(arrayList, 25.0d) & Long.MAX_VALUE;
                        latencyStats.min = labeling.MetricsRecorder.mPercentile(arrayList, 0.0d) & Long.MAX_VALUE;
                        labeling.Summary summary = new labeling.Summary(latencyStats);
                        ReportBuilder reportBuilder = new ReportBuilder();
                        reportBuilder.type = labeling.ReportType.TYPE_THICK;
                        labeling.Detail detail = new labeling.Detail();
                        // The count is masked with Integer.MAX_VALUE the same way.
                        detail.count = count & Integer.MAX_VALUE;
                        detail.key = (labeling.Key) key;
                        detail.summary = summary;
                        reportBuilder.payload = new labeling.DetailWrapper(detail);
                        PendingEvent pendingEvent = new PendingEvent(reportBuilder, 0);
                        String sessionId = metricsRecorder.currentSessionId();
                        // Each report is sent on the worker-thread executor, so this loop does not
                        // wait for it; 2 is passed as the last argument, where branch 9 passes 4.
                        MLTaskExecutor.workerThreadExecutor().execute(new ReportTask(metricsRecorder, pendingEvent, eventType, sessionId, 2));
                    }
                    // Dropping the aggregate after reporting means the next run reports only
                    // samples recorded since.
                    aggregates.remove(eventType);
                    return;
                }
                return;
            case 3:
                ((com.google.android.gms.common.api.internal.s_2) this.target).h();
                return;
            case 4:
                clients.ConnectionLog client = ((holders.Holder) this.target).client.c;
                client.log(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 5:
                ((com.google.android.gms.common.api.internal.d0_2) this.target).i.b(new results.StatusResult(4));
                return;
            case 6:
                throw null;
            case 7:
                IntentWaiter waiter = (IntentWaiter) this.target;
                String action = waiter.intent.getAction();
                Log.w("FirebaseInstanceId", "Service took too long to process intent: " + action + " App may get closed.");
                // trySetResult, unlike setResult, does not throw if the waiter's task was already
                // completed.
                waiter.completionSource.trySetResult(null);
                return;
            case 8:
                FirebaseInstanceId firebaseInstanceId = (FirebaseInstanceId) this.target;
                // Starts a sync only if auto-init is enabled and the stored token for the "*"
                // scope needs refresh.
                if (firebaseInstanceId.autoInit.isEnabled() && firebaseInstanceId.tokenNeedsRefresh(firebaseInstanceId.getStoredToken(support.TokenUtil.forContext(firebaseInstanceId.context), "*"))) {
                    firebaseInstanceId.startSync();
                    return;
                }
                return;
            case 9:
                // Same steps as branch 2, but for the custom-labeling event type and report
                // classes.
                customlabeling.MetricsRecorder metricsRecorder2 = (customlabeling.MetricsRecorder) this.target;
                customlabeling.EventType eventType2 = customlabeling.EventType.AGGREGATED_CUSTOM_IMAGE_LABEL_DETECTION;
                HashMap aggregates2 = metricsRecorder2.aggregates;
                customlabeling.Aggregate aggregate2 = (customlabeling.Aggregate) aggregates2.get(eventType2);
                if (aggregate2 != null) {
                    customlabeling.KeySetView keySet2 = aggregate2.keySet;
                    if (keySet2 == null) {
                        // The key view is created lazily and cached.
                        keySet2 = aggregate2.keySet = new customlabeling.KeySetView(aggregate2, aggregate2.samples);
                    }
                    for (Object key2 : keySet2) {
                        List samples2 = aggregate2.samples.get(key2);
                        if (samples2 == null) {
                            samples2 = new ArrayList(3);
                        }
                        List arrayList2 = new ArrayList(samples2 instanceof RandomAccess
                                ? new customlabeling.RandomAccessWrappedList(aggregate2, key2, samples2, null)
                                : new WrappedList(aggregate2, key2, samples2, null));
                        Collections.sort(arrayList2);
                        LatencyStats latencyStats2 = new LatencyStats();
                        int count2 = arrayList2.size();
                        long sum2 = 0;
                        for (int i = 0; i < count2; i++) {
                            sum2 += (Long) arrayList2.get(i);
                        }
                        latencyStats2.mean = (sum2 / count2) & Long.MAX_VALUE;
                        latencyStats2.max = customlabeling.MetricsRecorder.mPercentile(arrayList2, 100.0d) & Long.MAX_VALUE;
                        latencyStats2.p75 = customlabeling.MetricsRecorder.mPercentile(arrayList2, 75.0d) & Long.MAX_VALUE;
                        latencyStats2.median = customlabeling.MetricsRecorder.mPercentile(arrayList2, 50.0d) & Long.MAX_VALUE;
                        latencyStats2.p25 = customlabeling.MetricsRecorder.mPercentile(arrayList2, 25.0d) & Long.MAX_VALUE;
                        latencyStats2.min = customlabeling.MetricsRecorder.mPercentile(arrayList2, 0.0d) & Long.MAX_VALUE;
                        customlabeling.Summary summary2 = new customlabeling.Summary(latencyStats2);
                        Report report = new Report();
                        report.type = customlabeling.ReportType.TYPE_THICK;
                        customlabeling.Detail detail2 = new customlabeling.Detail();
                        detail2.count = count2 & Integer.MAX_VALUE;
                        detail2.key = (customlabeling.Key) key2;
                        detail2.summary = summary2;
                        report.payload = new customlabeling.DetailWrapper(detail2);
                        PendingEvent pendingEvent2 = new PendingEvent(report, 0, (byte) 0);
                        String sessionId2 = metricsRecorder2.currentSessionId();
                        MLTaskExecutor.workerThreadExecutor().execute(new ReportTask(metricsRecorder2, pendingEvent2, eventType2, sessionId2, 4));
                    }
                    // Removes the custom aggregate so later runs start from fresh samples.
                    aggregates2.remove(eventType2);
                    return;
                }
                return;
            case 10:
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            case 11:
                power.WakeLockHolder wakeLockHolder = (power.WakeLockHolder) this.target;
                PowerManager.WakeLock wakeLock = wakeLockHolder.wakeLock;
                // Only a held lock is released.
                if (wakeLock.isHeld()) {
                    try {
                        wakeLock.release();
                    } catch (RuntimeException e) {
                        // Only an exception of exactly RuntimeException, not a subclass, is
                        // treated as a repeated release and logged; any other is rethrown.
                        if (!e.getClass().equals(RuntimeException.class)) {
                            throw e;
                        }
                        Log.e("WakeLock", String.valueOf(wakeLockHolder.tag).concat(" was already released!"), e);
                    }
                    return;
                }
                return;
            case 12:
                core.FragmentHost host = (core.FragmentHost) this.target;
                PendingAction pendingAction = host.pendingCallback;
                // getAndSet(null) lets only the first run that finds the reference set remove the
                // queued callback; later runs do nothing.
                if (pendingAction.reference.getAndSet(null) != null) {
                    host.handler.removeCallbacks(pendingAction);
                }
                return;
            case 13:
                try {
                    drainQueue();
                    return;
                } catch (Error e) {
                    synchronized (((SequentialExecutor) this.target).queue) {
                        ((SequentialExecutor) this.target).state = 1;
                    }
                    throw e;
                }
            case 14:
                ((Cancellable) this.target).cancel(true);
                return;
            case 15:
                ListenerHolder listenerHolder = (ListenerHolder) this.target;
                // Drops both references so the holder no longer keeps the listener or callback
                // alive.
                listenerHolder.listener = null;
                listenerHolder.callback = null;
                return;
            case 16:
                // Blocks this thread until the pool is empty.
                cleanUpIdleConnections();
                return;
            default:
                support.Controller controller = (support.Controller) this.target;
                // Any kind without its own case posts an action with code 23 for the controller to
                // its dispatcher rather than acting directly.
                controller.dispatcher.post(new Action(23, controller));
                return;
        }
    }
}

/*
 * Exercises TaskRunnable, whose integer kind chooses what it does to its target, with one test per
 * kind or group of kinds. The tests run under Robolectric, so Log, SystemClock, the main Looper
 * and PowerManager are shadowed and can be read or driven. The run helper builds a task and runs
 * it on the test thread, and logged looks for an exact message under a tag. The labeling tests
 * wait on the worker executor, and the pool test runs its cleanup on a thread of its own.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import com.google.android.gms.common.api.internal.d0_2;
import com.google.android.gms.common.api.internal.s_2;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.vision.label.custom.internal.zze;

import androidx.lifecycle.LiveData;
import connections.PooledConnection;
import core.Dispatcher;
import core.FragmentHost;
import executors.PendingAction;
import executors.SequentialExecutor;
import futures.Cancellable;
import listeners.ListenerHolder;
import pooling.ConnectionCache;
import support.Controller;
import support.IntentWaiter;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {

    /** A wake lock whose release fails with the given exception. */
    @Implements(PowerManager.WakeLock.class)
    public static class FailingWakeLock extends ShadowPowerManager.ShadowWakeLock {
        /**
         * Static, so it is shared by every shadowed wake lock; each test sets it before release is
         * called.
         */
        static RuntimeException failure;

        @Implementation
        @Override
        protected synchronized void release(int flags) {
            // Throws whatever the test stored, so one shadow covers both the plain
            // RuntimeException case and the IllegalStateException case.
            throw failure;
        }
    }

    /**
     * Runs on the test thread, so the effects are visible when this returns, except for work that
     * the task hands to another executor.
     */
    private static void run(int kind, Object target) {
        new TaskRunnable(kind, target).run();
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message exactly, so the expected text must include every space and the
        // final period.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void zoomResetsToOneOnlyWhenAllItsConditionsHold() {
        ZoomController zoom = new ZoomController();
        zoom.state = 2;
        zoom.resetFuture = new CompletableFuture<>();
        zoom.options.autoResetIdleTime = 1000;
        // Sets a ratio above 1 and starts the idle clock at the shadow clock's current time.
        zoom.setZoom(2.0f, null, null);
        // 999 ms of idle time is one short of autoResetIdleTime, so the first run keeps 2.0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        run(0, zoom);
        assertEquals(2.0f, zoom.zoomRatio, 0);

        // Idle time now equals 1000 exactly, so the limit is met inclusively; the next two runs
        // are blocked instead, first by closed and then by the cancelled future.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        zoom.closed.set(true);
        run(0, zoom);
        zoom.closed.set(false);
        zoom.resetFuture.cancel(false);
        run(0, zoom);
        assertEquals(2.0f, zoom.zoomRatio, 0);

        // A fresh, uncancelled future, with every other condition still met, lets the reset go
        // through.
        zoom.resetFuture = new CompletableFuture<>();
        run(0, zoom);
        assertEquals(1.0f, zoom.zoomRatio, 0);
        assertTrue(logged("AutoZoom", "Reset zoom = 1"));
    }

    @Test
    public void thePendingValueIsDeliveredAndReset() {
        LiveData live = new LiveData();
        live.pendingData = "value";
        // Kind 1 moves the pending value into value and resets pendingData to the NOT_SET marker.
        run(1, live);
        assertEquals("value", live.value);
        assertSame(LiveData.NOT_SET, live.pendingData);
    }

    @Test
    public void labelingAggregatesAreReportedOnTheWorkerAndRemoved() throws Exception {
        labeling.MetricsRecorder recorder = new labeling.MetricsRecorder();
        labeling.Aggregate aggregate = new labeling.Aggregate();
        // Unsorted on purpose. Sorted, they are 10, 20, 30, 40: the mean is 100/4 = 25, the p75
        // rank ceil(3.0) = 3 gives 30, rank 2 gives the median 20, and rank 1 gives p25 = 10.
        List<Long> samples = new ArrayList<>(Arrays.asList(30L, 10L, 20L, 40L));
        aggregate.samples.put(new labeling.Key(), samples);
        recorder.aggregates.put(labeling.EventType.AGGREGATED_ON_DEVICE_IMAGE_LABEL_DETECTION, aggregate);

        // This constructor takes the recorder itself; its run hands each aggregate's report to the
        // worker executor.
        new TaskRunnable(recorder, null).run();
        // Waits up to 10 seconds for an empty task submitted after the report before the log is
        // read, so a hang fails instead of blocking.
        MLTaskExecutor.workerThreadExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);

        assertTrue(logged("MetricsRecorder", "AGGREGATED_ON_DEVICE_IMAGE_LABEL_DETECTION session=" + recorder.currentSessionId()
                + " count=4 mean=25 max=40 p75=30 median=20 p25=10 min=10"));
        // The figures were computed without reordering the caller's list.
        assertEquals(Arrays.asList(30L, 10L, 20L, 40L), samples);
        // Reporting leaves the map of aggregates empty.
        assertTrue(recorder.aggregates.isEmpty());
    }

    @Test
    public void customLabelingAggregatesAreReportedThroughTheWrappedList() throws Exception {
        customlabeling.MetricsRecorder recorder = new customlabeling.MetricsRecorder();
        // The first run finds no aggregates; the single log line counted below shows that it sent
        // nothing.
        new TaskRunnable(recorder, (zze) null).run();
        customlabeling.Aggregate aggregate = new customlabeling.Aggregate();
        // A LinkedList, which lacks RandomAccess, unlike the ArrayList in the labeling test.
        aggregate.samples.put(new customlabeling.Key(), new LinkedList<>(Arrays.asList(5L)));
        recorder.aggregates.put(customlabeling.EventType.AGGREGATED_CUSTOM_IMAGE_LABEL_DETECTION, aggregate);

        new TaskRunnable(recorder, (zze) null).run();
        MLTaskExecutor.workerThreadExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);

        assertEquals(1, ShadowLog.getLogsForTag("MetricsRecorder").size());
        // With one sample of 5, every rank ceil(1*p/100) is 1 for p above 0, so every figure is 5.
        assertTrue(logged("MetricsRecorder", "AGGREGATED_CUSTOM_IMAGE_LABEL_DETECTION session=" + recorder.currentSessionId()
                + " count=1 mean=5 max=5 p75=5 median=5 p25=5 min=5"));
        assertTrue(recorder.aggregates.isEmpty());
    }

    @Test
    public void clientStepsAndStatus() {
        s_2 client = new s_2();
        // Kind 3 acts on the client once, as hCalls counts.
        run(3, client);
        assertEquals(1, client.hCalls);

        holders.Holder holder = new holders.Holder();
        holder.client = client;
        // Kind 4 goes through the holder to its client and logs the sign-out line under
        // ConnectionLog.
        run(4, holder);
        assertTrue(logged("ConnectionLog", "clients.ConnectionLog disconnecting because it was signed out."));

        d0_2 call = new d0_2();
        // Kind 5 leaves status code 4 in the status reached through the call.
        run(5, call);
        assertEquals(4, call.i.status.statusCode);
    }

    @Test
    public void kindsSixAndTenThrow() {
        // This overload is counted as kind 6; with a null first argument, run throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new TaskRunnable(null, new com.google.android.gms.common.api.internal.g0_2()).run());
        // With a null target, kind 10 throws IllegalStateException carrying exactly this message.
        assertEquals("FragmentManager has not been attached to a host.", assertThrows(IllegalStateException.class, () -> run(10, null)).getMessage());
    }

    @Test
    public void theIntentTimeoutWarnsAndSetsTheResultOnce() {
        // The intent's action appears in the warning text, so the expected message depends on it.
        IntentWaiter waiter = new IntentWaiter(new Intent("app.SYNC"));
        run(7, waiter);
        assertTrue(logged("FirebaseInstanceId", "Service took too long to process intent: app.SYNC App may get closed."));
        assertTrue(waiter.completionSource.isDone());
        // A second completion attempt fails, which shows that kind 7 already set the result.
        assertFalse(waiter.completionSource.trySetResult("late"));
        // getNow returns the stored null rather than the fallback, because kind 7 completed the
        // source with null.
        assertNull(waiter.completionSource.getNow("none"));
    }

    @Test
    public void theTokenSyncStartsOnlyWithAutoInitAndATokenToRefresh() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseInstanceId instanceId = new FirebaseInstanceId(context);
        // With auto-init off, no sync starts.
        run(8, instanceId);
        assertEquals(0, instanceId.syncsStarted);
        instanceId.autoInit.enabled = true;
        // Auto-init on, but a token is already stored under the package name and the scope *, so
        // still no sync.
        instanceId.tokens.put(context.getPackageName() + "|*", "token");
        run(8, instanceId);
        assertEquals(0, instanceId.syncsStarted);
        instanceId.tokens.clear();
        // Auto-init on and no stored token: exactly one sync starts.
        run(8, instanceId);
        assertEquals(1, instanceId.syncsStarted);
    }

    private static power.WakeLockHolder heldWakeLock() {
        PowerManager powerManager = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock acquired without a timeout stays held until it is released.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test:lock");
        wakeLock.acquire();
        // The holder's tag matches the lock's, and it is the tag the release-failure log line
        // uses.
        return new power.WakeLockHolder(wakeLock, "test:lock");
    }

    @Test
    public void aHeldWakeLockIsReleased() {
        power.WakeLockHolder holder = heldWakeLock();
        // Kind 11 releases the held lock, after which isHeld is false.
        run(11, holder);
        assertFalse(holder.wakeLock.isHeld());
    }

    @Test
    @Config(shadows = FailingWakeLock.class)
    public void aPlainReleaseFailureIsLoggedAndASubclassRethrown() {
        power.WakeLockHolder holder = heldWakeLock();
        FailingWakeLock.failure = new RuntimeException("under-locked");
        // A plain RuntimeException from release is caught and logged as already released, so run
        // returns normally.
        run(11, holder);
        assertTrue(logged("WakeLock", "test:lock was already released!"));
        FailingWakeLock.failure = new IllegalStateException("broken");
        // An IllegalStateException, a subclass of RuntimeException, is not swallowed: run rethrows
        // it.
        assertThrows(IllegalStateException.class, () -> run(11, holder));
    }

    @Test
    public void thePendingCallbackIsRemovedOnceAndNeverRuns() {
        AtomicBoolean ran = new AtomicBoolean();
        FragmentHost host = new FragmentHost();
        host.handler = new Handler(Looper.getMainLooper());
        // The action only flips a flag, so ran tells whether the posted callback ever executed.
        host.pendingCallback = new PendingAction(() -> ran.set(true));
        host.handler.post(host.pendingCallback);
        run(12, host);
        // A second run of kind 12 must also pass without error.
        run(12, host);
        // Draining the main looper would run the callback if it were still queued with its action.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ran.get());
        // The reference is cleared, so even a stray run of the PendingAction finds nothing to do.
        assertNull(host.pendingCallback.reference.get());
    }

    @Test
    public void theQueueDrainsInOrderPastAFailingTask() {
        SequentialExecutor executor = new SequentialExecutor();
        List<Integer> order = new ArrayList<>();
        executor.queue.add(() -> order.add(1));
        // Task 2 throws; the drain logs it under SequentialExecutor and goes on to task 3.
        executor.queue.add(() -> {
            throw new RuntimeException("task failed");
        });
        executor.queue.add(() -> order.add(3));
        run(13, executor);
        assertEquals(Arrays.asList(1, 3), order);
        // runCount counts drains, not tasks: three tasks in one drain give 1.
        assertEquals(1, executor.runCount);
        assertEquals(1, executor.state);
        assertEquals("task failed", ShadowLog.getLogsForTag("SequentialExecutor").get(0).throwable.getMessage());
    }

    @Test
    public void aRunningDrainIsLeftAloneAndAnErrorResetsTheState() {
        SequentialExecutor executor = new SequentialExecutor();
        executor.queue.add(() -> {
            throw new AssertionError("fatal");
        });
        // State 4 marks a drain already running, so drainQueue returns at once, leaving the task
        // queued and runCount at 0.
        executor.state = 4;
        new TaskRunnable(13, executor).drainQueue();
        assertEquals(1, executor.queue.size());
        assertEquals(0, executor.runCount);

        executor.state = 1;
        // An Error is not caught like the RuntimeException above: it propagates out of run, but
        // state is still reset to 1.
        assertThrows(AssertionError.class, () -> run(13, executor));
        assertEquals(1, executor.state);
    }

    @Test
    public void theFutureIsCancelledAndTheHolderCleared() {
        Cancellable future = new Cancellable();
        // Kind 14 cancels the future.
        run(14, future);
        assertTrue(future.isCancelled());

        ListenerHolder holder = new ListenerHolder();
        holder.listener = new Object();
        holder.callback = new Object();
        // Kind 15 clears both references of the holder.
        run(15, holder);
        assertNull(holder.listener);
        assertNull(holder.callback);
    }

    @Test
    public void anIdleConnectionPastKeepAliveIsEvictedAndTheLoopEnds() {
        // Keep-alive is 1 s and the limit is 5; the one connection has been idle for 2 s, so it is
        // past the keep-alive while still under the count limit.
        ConnectionCache pool = new ConnectionCache(5, TimeUnit.SECONDS.toNanos(1));
        // Set as though a cleanup were running; the run is expected to clear it once the pool is
        // empty.
        pool.cleanupRunning = true;
        PooledConnection old = new PooledConnection(new Socket(), System.nanoTime() - TimeUnit.SECONDS.toNanos(2));
        pool.connections.add(old);
        // Runs on the test thread: with nothing left in the pool, the loop returns.
        run(16, pool);
        assertTrue(pool.connections.isEmpty());
        assertTrue(old.socket.isClosed());
        assertFalse(pool.cleanupRunning);
    }

    @Test
    public void idleConnectionsOverTheLimitAreEvictedAndThoseInUseKept() throws Exception {
        // A limit of one idle connection and a keep-alive of one hour, so only the count limit can
        // evict here.
        ConnectionCache pool = new ConnectionCache(1, TimeUnit.HOURS.toNanos(1));
        long now = System.nanoTime();
        PooledConnection inUse = new PooledConnection(new Socket(), now - TimeUnit.MINUTES.toNanos(5));
        // Its idleAtNanos is the oldest, but the allocation keeps it from being evicted.
        inUse.allocations.add(new Object());
        PooledConnection older = new PooledConnection(new Socket(), now - TimeUnit.SECONDS.toNanos(20));
        PooledConnection newer = new PooledConnection(new Socket(), now - TimeUnit.SECONDS.toNanos(10));
        // Two idle connections against a limit of one: older, idle for 20 s against newer's 10 s,
        // is the one evicted.
        pool.connections.addAll(Arrays.asList(inUse, older, newer));
        // On a thread of its own, because the cleanup keeps running while connections remain; the
        // test ends it below.
        Thread cleanup = new Thread(new TaskRunnable(16, pool));
        cleanup.start();

        // Polls for up to 10 s until the eviction closes older's socket.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!older.socket.isClosed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // Holds the pool's monitor while it reads and clears the deque that the cleanup thread is
        // still working on.
        synchronized (pool) {
            assertEquals(Arrays.asList(inUse, newer), new ArrayList<>(pool.connections));
            pool.connections.clear();
        }
        // With the deque empty and the thread interrupted, the cleanup loop is expected to exit
        // within the join timeout.
        cleanup.interrupt();
        cleanup.join(10_000);
        assertFalse(cleanup.isAlive());
        // newer, the only idle connection left, is within the limit, and its socket stays open.
        assertFalse(newer.socket.isClosed());
    }

    @Test
    public void anyOtherKindPostsActionTwentyThree() {
        Controller controller = new Controller();
        controller.dispatcher = new Dispatcher();
        // 99 matches none of the kinds tested above, so it takes the default branch: action type
        // 23, with the controller as payload, posted to the controller's dispatcher.
        run(99, controller);
        actions.Action action = controller.dispatcher.actions.poll();
        assertEquals(23, action.type);
        assertSame(controller, action.payload);
    }
}

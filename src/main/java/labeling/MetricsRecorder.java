/*
 * Holds aggregates by event type and turns one pending report into a single info log line;
 * mPercentile is the nearest-rank helper for the figures.
 */
package labeling;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.task.LatencyStats;
import app.task.PendingEvent;

/**
 * Keeps the labeler's latency aggregates by event type, and writes each report as one log line.
 * The library's upload to its telemetry service is not rebuilt here.
 */
public class MetricsRecorder {
    public final HashMap<Object, Object> aggregates = new HashMap<>();
    /**
     * A new random UUID for each recorder, fixed for that recorder's life.
     */
    private final String sessionId = UUID.randomUUID().toString();

    /** The sample at that percentile of a sorted list, by nearest rank: 0 is the first, 100 the last. */
    public static long mPercentile(List<Long> sorted, double percent) {
        // The rank is ceil(n*p/100), one-based. For sorted 10, 20, 30, 40 and p 75, ceil(3.0) = 3
        // gives 30; p 25 gives rank 1, so 10. An empty list throws IndexOutOfBoundsException.
        int rank = (int) Math.ceil(sorted.size() * percent / 100.0d);
        return sorted.get(Math.max(rank - 1, 0));
    }

    public String currentSessionId() {
        return sessionId;
    }

    public void send(PendingEvent event, Enum<?> eventType, String sessionId) {
        // The payload must be a DetailWrapper, or this cast throws ClassCastException.
        Detail detail = ((DetailWrapper) event.report.payload).detail;
        LatencyStats stats = detail.summary.stats;
        Log.i("MetricsRecorder", eventType + " session=" + sessionId + " count=" + detail.count
                + " mean=" + stats.mean + " max=" + stats.max + " p75=" + stats.p75
                + " median=" + stats.median + " p25=" + stats.p25 + " min=" + stats.min);
    }
}

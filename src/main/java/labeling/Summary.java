/*
 * Wraps LatencyStats in a final field; the stats object itself stays mutable.
 */
package labeling;

import app.task.LatencyStats;

public class Summary {
    public final LatencyStats stats;

    public Summary(LatencyStats stats) {
        this.stats = stats;
    }
}

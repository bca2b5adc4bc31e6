/*
 * Only narrows the type; the stats stay in labeling.Summary's final field.
 */
package customlabeling;

import app.task.LatencyStats;

public class Summary extends labeling.Summary {
    public Summary(LatencyStats stats) {
        super(stats);
    }
}

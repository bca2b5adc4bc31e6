/*
 * Mirrors labeling.Aggregate for the custom labeler; keys are compared by equals and hashCode.
 */
package customlabeling;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Latency samples in milliseconds, by key. */
public class Aggregate extends AggregateBase {
    public final Map<Object, List<Long>> samples = new HashMap<>();
}

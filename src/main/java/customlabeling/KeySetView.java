/*
 * Passes a custom Aggregate, which resolves to the parent's protected Object constructor.
 */
package customlabeling;

import java.util.Map;

/** A view of an aggregate's keys. */
public class KeySetView extends labeling.KeySetView {
    public KeySetView(Aggregate owner, Map<Object, ?> map) {
        super(owner, map);
    }
}

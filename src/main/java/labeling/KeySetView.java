/*
 * A live view of a map's keys: iteration and size come straight from the map, and add throws
 * through AbstractSet.
 */
package labeling;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/** A view of an aggregate's keys. */
public class KeySetView extends AbstractSet<Object> {
    public final Object owner;
    public final Map<Object, ?> map;

    public KeySetView(Aggregate owner, Map<Object, ?> map) {
        this((Object) owner, map);
    }

    /**
     * Takes Object so that customlabeling.KeySetView, whose owner is a different Aggregate class,
     * can call it.
     */
    protected KeySetView(Object owner, Map<Object, ?> map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public Iterator<Object> iterator() {
        // Removing through this iterator goes through to the map's keySet, which removes that
        // entry.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}

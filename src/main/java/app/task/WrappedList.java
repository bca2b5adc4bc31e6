/*
 * Exposes a delegate list under AbstractList's read-only contract: get and size pass through,
 * while add, set and remove throw UnsupportedOperationException.
 */
package app.task;

import java.util.AbstractList;
import java.util.List;

/** A read-only view of one key's samples in an aggregate. */
public class WrappedList extends AbstractList<Long> {
    public final Object owner;
    public final Object key;
    /**
     * Held by reference, not copied, so later changes to the delegate show through the view.
     */
    public final List<Long> delegate;
    public final WrappedList ancestor;

    public WrappedList(Object owner, Object key, List<Long> delegate, WrappedList ancestor) {
        this.owner = owner;
        this.key = key;
        this.delegate = delegate;
        this.ancestor = ancestor;
    }

    @Override
    public Long get(int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }
}

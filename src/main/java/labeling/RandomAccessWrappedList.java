/*
 * Adds only the RandomAccess marker, telling generic algorithms that indexed get is cheap on this
 * view.
 */
package labeling;

import java.util.List;
import java.util.RandomAccess;

import app.task.WrappedList;

/** The samples' view for a list with random access. */
public class RandomAccessWrappedList extends WrappedList implements RandomAccess {
    public RandomAccessWrappedList(Aggregate owner, Object key, List<Long> delegate, WrappedList ancestor) {
        super(owner, key, delegate, ancestor);
    }
}

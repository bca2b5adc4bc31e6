/*
 * One shared immutable empty set; adding to it throws UnsupportedOperationException.
 */
package collections;

import java.util.Collections;
import java.util.Set;

public final class EmptyCollections {
    public static final Set<Object> EMPTY_SET = Collections.emptySet();

    private EmptyCollections() {
    }
}

/*
 * Gets a size hint without iterating: a Collection gives its size, while null or any other
 * Iterable gives defaultSize.
 */
package collections;

import java.util.Collection;

public final class CollectionHelper {
    private CollectionHelper() {
    }

    /** The size of a Collection, or the default for any other Iterable. */
    public static int collectionSizeOrDefault(Iterable<?> iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : defaultSize;
    }
}

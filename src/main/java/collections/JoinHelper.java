/*
 * Joins items as StringBuilder.append renders each one.
 */
package collections;

public final class JoinHelper {
    private JoinHelper() {
    }

    /**
     * The items joined by the separator, ", " when it is null. The last argument is the caller's
     * flag word for its defaults; the defaults are the only form used.
     */
    public static String joinToString(Object[] items, CharSequence separator, int defaults) {
        // Example: items {1, 2, 3} with a null separator give "1, 2, 3"; an empty array gives an
        // empty result, and a null item appears as null.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                joined.append(separator == null ? ", " : separator);
            }
            joined.append(items[i]);
        }
        return joined.toString();
    }
}

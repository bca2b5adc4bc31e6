package r7;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The payment plugin's list helper. */
public final class k_2 {
    private k_2() {
    }

    /** The items as an unmodifiable list. */
    public static List<String> c(String[] items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }
}

package r7;

import java.util.Map;

import collections.MapHelper;
import q7.e_2;

/** The payment plugin's name for MapHelper. */
public final class u_2 {
    private u_2() {
    }

    public static Map<Object, Object> c(e_2[] pairs) {
        return MapHelper.mapOf(pairs);
    }
}

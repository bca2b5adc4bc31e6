package v;

import text.StringUtils;

/** The payment plugin's name for a string followed by a number. */
public final class i0_2 {
    private i0_2() {
    }

    public static String f(String prefix, long number) {
        return StringUtils.concat(prefix, String.valueOf(number));
    }
}

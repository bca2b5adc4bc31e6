package e8;

import java.util.Objects;

/** The payment plugin's null-safe equality. */
public final class i_2 {
    private i_2() {
    }

    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }
}

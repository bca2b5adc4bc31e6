/*
 * Stored tokens are keyed by this name plus a scope, for example the package name followed by |*.
 */
package support;

import android.content.Context;

public final class TokenUtil {
    private TokenUtil() {
    }

    /** The sender id that tokens are stored under: with no Firebase config here, the app's package name. */
    public static String forContext(Context context) {
        return context.getPackageName();
    }
}

/*
 * A best-effort close for any Closeable, whatever the parameter is named.
 */
package util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {
    }

    /** Closes the socket, if any, ignoring any error. */
    public static void closeQuietly(Closeable socket) {
        // A null argument is allowed and ignored.
        if (socket == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a RuntimeException from close still propagates.
            socket.close();
        } catch (IOException e) {
            // Nothing to do: the socket is being dropped.
        }
    }
}

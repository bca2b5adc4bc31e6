/*
 * Thin wrappers over android.util.Log: error is static and logs a throwable, while d needs an
 * instance.
 */
package app.task;

import android.util.Log;

/** Writes the tasks' log lines to android.util.Log. */
public class TaskLog {
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }
}

/*
 * Writes each line at info level under the fixed tag ConnectionLog.
 */
package clients;

import android.util.Log;

/** A client's connection log. */
public class ConnectionLog {
    public void log(String line) {
        Log.i("ConnectionLog", line);
    }
}

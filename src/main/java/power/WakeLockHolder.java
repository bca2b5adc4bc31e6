/*
 * Pairs a wake lock with its tag, which a failed release names in its log line.
 */
package power;

import android.os.PowerManager;

public class WakeLockHolder {
    public final PowerManager.WakeLock wakeLock;
    public final String tag;

    public WakeLockHolder(PowerManager.WakeLock wakeLock, String tag) {
        this.wakeLock = wakeLock;
        this.tag = tag;
    }
}

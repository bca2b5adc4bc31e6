/*
 * Static pass-throughs to the platform permission calls, so the plugins check and request runtime
 * permissions in one place.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

/** Runtime permission checks and requests for the plugins. */
public final class PermissionUtil {
    /**
     * Private, so the class is never instantiated and holds only static methods.
     */
    private PermissionUtil() {
    }

    /** The context's state for the permission: 0 when granted. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Asks the activity; the answer reaches its onRequestPermissionsResult with the request code. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Returns at once; the grant or denial arrives later, matched by requestCode.
        activity.requestPermissions(permissions, requestCode);
    }
}

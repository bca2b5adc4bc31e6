// Stand-in for the Flutter engine's activity binding: it holds the activity and passes the
// activity's permission results to every registered listener.
package app.task;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import activity.ActivityPluginBinding;
import common.RequestPermissionsResultListener;

public class ActivityBinding implements ActivityPluginBinding {
    public final Activity activity;
    public final Set<RequestPermissionsResultListener> permissionListeners = new LinkedHashSet<>();

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    /** What the activity's onRequestPermissionsResult does: true when a listener took the result. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }
}

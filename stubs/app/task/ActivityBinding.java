// Stand-in for the Flutter engine's activity binding: it holds the activity and passes the
// activity's permission results and activity results to every registered listener.
package app.task;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import activity.ActivityPluginBinding;
import common.ActivityResultListener;
import common.RequestPermissionsResultListener;

/**
 * Listeners can only be added here; Flutter's binding also has methods to remove them.
 */
public class ActivityBinding implements ActivityPluginBinding {
    public final Activity activity;
    public final Set<RequestPermissionsResultListener> permissionListeners = new LinkedHashSet<>();
    public final Set<ActivityResultListener> activityResultListeners = new HashSet<>();

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    /** What the activity's onRequestPermissionsResult does: true when a listener took the result. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }

    /** What the activity's onActivityResult does: true when a listener took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}

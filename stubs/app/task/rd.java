// Stand-in for the Flutter engine's activity binding under the payment plugin's names: j is the
// activity, m the activity-result listeners. The host passes the activity's results to each of them.
package app.task;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;

import e7.r_2;

public class rd extends ActivityBinding implements b7.b_2 {
    public final Activity j;
    public final HashSet<r_2> m = new HashSet<>();

    public rd(Activity activity) {
        super(activity);
        this.j = activity;
    }

    public void b(r_2 listener) {
        m.add(listener);
    }

    /** What the activity's onActivityResult does: true when a listener took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (r_2 listener : new ArrayList<>(m)) {
            handled |= listener.a(requestCode, resultCode, data);
        }
        return handled;
    }
}

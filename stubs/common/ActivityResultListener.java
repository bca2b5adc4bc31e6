// Stand-in for the Flutter engine's activity-result listener.
package common;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

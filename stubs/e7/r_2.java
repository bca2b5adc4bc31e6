// Stand-in for the Flutter engine's activity-result listener under the payment plugin's names.
package e7;

import android.content.Intent;

public interface r_2 {
    boolean a(int requestCode, int resultCode, Intent data);
}

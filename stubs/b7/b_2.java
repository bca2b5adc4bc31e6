// Stand-in for the Flutter engine's activity binding type under the payment plugin's names.
package b7;

import activity.ActivityPluginBinding;

public interface b_2 extends ActivityPluginBinding {
}

// Stand-in for the Flutter engine's activity-aware plugin interface under the payment plugin's names.
package b7;

import activity.ActivityAware;
import activity.ActivityPluginBinding;

public interface a_2 extends ActivityAware {
    void onAttachedToActivity(b_2 binding);

    void onReattachedToActivityForConfigChanges(b_2 binding);

    @Override
    default void onAttachedToActivity(ActivityPluginBinding binding) {
        onAttachedToActivity((b_2) binding);
    }

    @Override
    default void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onReattachedToActivityForConfigChanges((b_2) binding);
    }
}

// Stand-in for the Flutter engine's plugin interface under the payment plugin's names.
package a7;

import plugins.FlutterPlugin;
import plugins.FlutterPluginBinding;

public interface b_2 extends FlutterPlugin {
    void onAttachedToEngine(a_2 binding);

    void onDetachedFromEngine(a_2 binding);

    @Override
    default void onAttachedToEngine(FlutterPluginBinding binding) {
        onAttachedToEngine((a_2) binding);
    }

    @Override
    default void onDetachedFromEngine(FlutterPluginBinding binding) {
        onDetachedFromEngine((a_2) binding);
    }
}

// Stand-in for the Flutter engine's plugin binding: what the engine hands a plugin on attach.
package plugins;

import android.content.Context;

import common.BinaryMessenger;

public class FlutterPluginBinding {
    public final Context applicationContext;
    public final BinaryMessenger binaryMessenger;

    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
    }
}

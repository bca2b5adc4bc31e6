// Stand-in for the Flutter engine's plugin binding under the payment plugin's names: a is the
// application context, c the messenger.
package a7;

import android.content.Context;

import common.BinaryMessenger;
import plugins.FlutterPluginBinding;

public class a_2 extends FlutterPluginBinding {
    public final Context a;
    public final BinaryMessenger c;

    public a_2(Context context, BinaryMessenger messenger) {
        super(context, messenger);
        this.a = context;
        this.c = messenger;
    }
}

// Stand-in for the Flutter engine's method channel under the payment plugin's names: b sets the handler.
package e7;

import common.BinaryMessenger;
import common.MethodCall;
import common.MethodChannel;
import results.ResultCallback;

public class p_2 extends MethodChannel {
    public p_2(BinaryMessenger messenger, String name) {
        super(messenger, name);
    }

    public void b(n_2 handler) {
        setMethodCallHandler(handler);
    }

    @Override
    protected MethodCall newCall(String method, Object arguments) {
        return new m_2(method, arguments);
    }

    @Override
    protected ResultCallback newReply() {
        return new d7.k_2();
    }
}

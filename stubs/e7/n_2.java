// Stand-in for the Flutter engine's method-call handler under the payment plugin's names.
package e7;

import common.MethodCall;
import common.MethodCallHandler;
import common.MethodResult;

public interface n_2 extends MethodCallHandler {
    void onMethodCall(m_2 call, o_2 result);

    @Override
    default void onMethodCall(MethodCall call, MethodResult result) {
        onMethodCall((m_2) call, (o_2) result);
    }
}

// Stand-in for the Flutter engine's method call under the payment plugin's names: a is the method.
package e7;

import common.MethodCall;

public class m_2 extends MethodCall {
    public final String a;

    public m_2(String method, Object arguments) {
        super(method, arguments);
        this.a = method;
    }

    public Object a(String key) {
        return argument(key);
    }
}

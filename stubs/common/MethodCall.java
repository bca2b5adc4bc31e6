// Stand-in for the Flutter engine's method call: the method's name and its arguments (a Map, or null).
package common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        // Non-map arguments give null here; Flutter's throws ClassCastException, except for a
        // JSONObject.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}

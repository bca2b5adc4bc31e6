// Stand-in for the Flutter engine's method channel: a named route between the app and a plugin,
// kept by the messenger while it has a handler.
package common;

import results.ResultCallback;

public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
        messenger.setChannel(name, handler == null ? null : this);
    }

    /** A call toward the app, kept by the messenger. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sentToApp.add(new MethodCall(method, arguments));
    }

    ResultCallback receive(String method, Object arguments) {
        ResultCallback reply = new ResultCallback();
        // A handler exception reaches the caller here; Flutter's channel catches it and replies
        // with the error code "error".
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }
}

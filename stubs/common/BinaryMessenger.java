// Stand-in for the Flutter engine's messenger: it keeps each channel by name, hands a call from the
// app to that channel's handler, and keeps what plugins send toward the app.
package common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import results.ResultCallback;

public class BinaryMessenger {
    private final Map<String, MethodChannel> channels = new HashMap<>();
    /**
     * Calls toward the app are only recorded here; Flutter's messenger delivers them to the Dart
     * side.
     */
    public final List<MethodCall> sentToApp = new ArrayList<>();

    void setChannel(String name, MethodChannel channel) {
        if (channel == null) {
            channels.remove(name);
        } else {
            channels.put(name, channel);
        }
    }

    /** Sends a call from the app to the channel of that name; a channel with no handler is not implemented. */
    public ResultCallback send(String channelName, String method, Object arguments) {
        MethodChannel channel = channels.get(channelName);
        if (channel != null) {
            return channel.receive(method, arguments);
        }
        ResultCallback reply = new ResultCallback();
        reply.notImplemented();
        return reply;
    }
}

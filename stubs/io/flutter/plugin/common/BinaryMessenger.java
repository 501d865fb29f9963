// Stand-in for the Flutter embedding (an engine not served here): no codec and no threads. It holds
// the Android handler of each channel, so that whoever plays the Dart side can call it, and keeps what
// Android sent to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class in this stub, where Flutter's BinaryMessenger is an interface.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Each message that Android sent to Dart, as "channel message". */
    public final List<String> receivedByDart = new ArrayList<>();

    /**
     * Only records the message here; Flutter encodes it as bytes and delivers it to Dart.
     */
    public void send(String channel, Object message) {
        receivedByDart.add(channel + " " + message);
    }

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side; with no handler on the channel it is not implemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}

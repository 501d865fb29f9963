// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter.plugin.common;

/** A named channel of method calls between Android and Dart. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        // Recorded as method, space, arguments text here; Flutter encodes the call with the
        // channel's codec.
        messenger.send(name, method + " " + arguments);
    }
}

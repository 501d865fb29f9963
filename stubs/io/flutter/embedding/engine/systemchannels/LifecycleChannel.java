// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Tells the Dart side the app's lifecycle state on the channel "flutter/lifecycle". */
public class LifecycleChannel {
    private final DartExecutor dartExecutor;

    public LifecycleChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    public void appIsResumed() {
        // Recorded as a plain string here; Flutter encodes it with a string codec.
        dartExecutor.getBinaryMessenger().send("flutter/lifecycle", "AppLifecycleState.resumed");
    }
}

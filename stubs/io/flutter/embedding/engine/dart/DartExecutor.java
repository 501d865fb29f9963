// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Runs one Dart entry point; its messenger carries the channels between Android and Dart. */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private DartEntrypoint executingEntrypoint;

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        /** The bundle is the app's own Dart code, which the stand-in does not run. */
        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            // pathToBundle is dropped here, unlike Flutter, which keeps it in a public field.
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    /** An engine runs one entry point; later calls are ignored. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (executingEntrypoint == null) {
            executingEntrypoint = dartEntrypoint;
        }
    }

    public DartEntrypoint getExecutingEntrypoint() {
        return executingEntrypoint;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}

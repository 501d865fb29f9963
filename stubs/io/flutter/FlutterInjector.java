// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Hands out the process-wide FlutterLoader. */
public final class FlutterInjector {
    private static final FlutterInjector instance = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}

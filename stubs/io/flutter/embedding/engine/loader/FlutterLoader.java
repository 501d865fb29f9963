// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Finds the Dart app bundle; with no native engine there is nothing to load. */
public class FlutterLoader {
    /**
     * Empty here; Flutter loads its native library and prepares the assets.
     */
    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
    }

    /** The app bundle's default folder in a Flutter build's assets. */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}

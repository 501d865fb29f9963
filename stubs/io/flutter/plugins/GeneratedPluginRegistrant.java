// Stand-in: the Flutter tool writes this class from the Dart app's plugin list, which is not in this
// repository, so it registers no plugin.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

/*
 * Looks up the cached engine once, when the presentation is built. If no engine is cached yet, the
 * view stays detached and every updateData call is dropped, because the channel is null. Otherwise
 * onCreate attaches the FlutterView to the engine before showing it, and updateData forwards the
 * JSON string unchanged over the display channel.
 */
package vn.obrovo.app

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * The customer screen: shows the second engine ("secondary_engine", entry point
 * customerDisplayMain) on the given display and hands it the data the cashier's screen sends.
 */
class CustomerDisplayPresentation(context: Context, display: Display) : Presentation(context, display) {
    private val engine = FlutterEngineCache.getInstance().get("secondary_engine")
    private val channel = engine?.let { MethodChannel(it.dartExecutor.binaryMessenger, "vn.obrovo.app/display") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterView = FlutterView(context)
        engine?.let { flutterView.attachToFlutterEngine(it) }
        setContentView(flutterView)
    }

    fun updateData(json: String?) {
        channel?.invokeMethod("updateData", json)
    }
}

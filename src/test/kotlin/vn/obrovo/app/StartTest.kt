/*
 * Checks what launching MainActivity leaves behind. One multicast lock is held, and the secondary
 * engine is cached, running customerDisplayMain with nothing sent to it yet. Every channel answers
 * a known method and reports notImplemented for other methods. The receiver is registered and is
 * gone after destroy.
 */
package vn.obrovo.app

import android.content.Context
import android.net.wifi.WifiManager
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRegistersEveryChannelAndDestroyReleasesTheReceiver() {
        val controller = Host.start()
        val activity = controller.get()
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        assertEquals(1, shadowOf(wifi).activeLockCount)

        val secondary = FlutterEngineCache.getInstance().get("secondary_engine")
        assertEquals("customerDisplayMain", secondary.dartExecutor.executingEntrypoint.dartEntrypointFunctionName)
        assertEquals(emptyList<String>(), secondary.dartExecutor.binaryMessenger.receivedByDart)

        // One method per channel that answers success(true) with the default devices and no
        // permissions granted.
        val answered = mapOf(
            "vn.obrovo.app/beep" to "playBeep",
            "vn.obrovo.app/settings" to "openDateSettings",
            "vn.obrovo.app/tts" to "stop",
            "bluetooth_helper" to "enableBluetooth",
            "usb_permission" to "forceResetUsb",
            "vn.obrovo.app/display" to "hideSecondaryDisplay",
        )
        for ((channel, method) in answered) {
            // The channel name is the assertion message, so a failure names its channel.
            assertEquals(channel, "success(true)", Host.call(activity, channel, method).text)
            assertEquals(channel, "notImplemented", Host.call(activity, channel, "noSuchMethod").text)
        }

        // Receivers are matched by enclosing class, so any receiver class declared inside
        // MainActivity counts.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver.javaClass.enclosingClass == MainActivity::class.java })
        controller.destroy()
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == MainActivity::class.java })
    }
}

/*
 * Installs the audio and MediaPlayer listeners before Host.start so they see everything. It then
 * reads the calls file line by line, sending each line to a host event or a Host.call, and
 * advances the main looper 10 s after each one. After the last line it prints the records the
 * shadows kept: started activities, USB prompts, printer bytes, audio bytes, speech plays, the
 * presentation, the second engine's messages, the multicast lock and any exit request.
 */
package vn.obrovo.app

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngineCache
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/**
 * The program's start: Robolectric plays Android and launches MainActivity as Android would; this
 * launcher plays the host around it. Each line of the file named by -Dcalls is a call from the Dart
 * side, `<channel> <method> [JSON arguments]`, or a host event: `intent <action>`,
 * `broadcast <action>`, `display-add`, `usb-grant <vendorId> <productId>`. It prints each answer,
 * then what the host saw. Not a test: surefire runs it only when named (-Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        var audioBytes = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> audioBytes += data.size }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each player reports 1500 ms of media and takes 100 ms to prepare, so a play ends well
        // inside each 10 s step.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 100) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        // Latched: once any event asks for exit, it stays true.
        var exitAsked = false
        val controller = Host.start()
        val activity = controller.get()

        // -Dcalls is required; without it File gets null and the run fails at once.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // At most three parts, so the JSON keeps its spaces: `vn.obrovo.app/tts speak {"text":
            // "Xin chào"}` splits into channel, method and the whole object.
            val words = line.split(Regex("\\s+"), 3)
            val answer = when (words[0]) {
                "intent" -> Host.asksExit { controller.newIntent(Intent(words[1])) }.also { exitAsked = exitAsked || it }
                "broadcast" -> Host.asksExit { app.sendBroadcast(Intent(words[1])); looper.idle() }.also { exitAsked = exitAsked || it }
                "display-add" -> ShadowDisplayManager.addDisplay("w800dp-h480dp")
                "usb-grant" -> Host.usbManager().deviceList.values
                    .filter { it.vendorId == words[1].toInt() && it.productId == words[2].toInt() }
                    .onEach { Host.usbManager().grantPermission(it) }.map { it.deviceName }
                else -> Host.call(activity, words[0], words[1], words.getOrNull(2)?.let(::arguments)).text
            }
            // Only intent and broadcast lines answer a Boolean, so only they print as an exit
            // report; other answers print as they are.
            println("$line -> ${if (answer is Boolean) "exit(0) asked: $answer" else answer}")
            // Delayed work (the beep's release, speech and its repeats) runs before the next line.
            looper.idleFor(Duration.ofSeconds(10))
        }

        println("== what the host saw")
        val started = shadowOf(activity)
        // Pops records until null, which drains them newest first; reversing prints them in start
        // order.
        generateSequence { started.nextStartedActivityForResult }.toList().reversed().forEach {
            println("activity started: ${it.intent.action} ${it.intent.dataString ?: ""} flags=0x${Integer.toHexString(it.intent.flags)} requestCode=${it.requestCode}")
        }
        println("USB permission prompts: ${UsbShadows.Manager.prompts}")
        UsbShadows.PrinterConnection.received.forEach { (name, bytes) ->
            val data = bytes.toByteArray()
            // Only the first 16 bytes are printed, in hex, so a long job stays on one line.
            println("printer $name received ${data.size} bytes: ${data.take(16).joinToString(" ") { String.format("%02X", it) }}")
        }
        println("bytes written to AudioTrack: $audioBytes")
        // A player counts as played only if its raw position moved past 0, which leaves out
        // players that were created but never ran.
        players.groupBy { it.sourceUri }.forEach { (uri, each) ->
            println("MediaPlayer $uri played ${each.count { it.currentPositionRaw > 0 }} time(s)")
        }
        (ShadowDialog.getLatestDialog() as? CustomerDisplayPresentation)?.let {
            println("presentation on display ${it.display.displayId}, showing: ${it.isShowing}")
        }
        val secondary = FlutterEngineCache.getInstance().get("secondary_engine")
        println("second engine's Dart side received: ${secondary.dartExecutor.binaryMessenger.receivedByDart}")
        // MainActivity holds one multicast lock while running, as StartTest expects.
        println("multicast lock held: ${shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount > 0}")
        println("process asked to exit: $exitAsked")
    }

    /** A JSON object becomes the argument map (`bytes` given as text becomes its UTF-8 bytes); else the plain value. */
    private fun arguments(json: String): Any? {
        // nextValue gives a JSONObject, JSONArray, String, Boolean, Number or JSONObject.NULL;
        // only objects are turned into maps, and everything else passes through as it is.
        val value = JSONTokener(json).nextValue()
        if (value !is JSONObject) return value
        return value.keys().asSequence().associateWith { key ->
            if (key == "bytes") value.getString(key).toByteArray() else value.get(key).takeIf { it != JSONObject.NULL }
        }
    }
}

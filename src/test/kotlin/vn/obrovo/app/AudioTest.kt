/*
 * Drives MainActivity's beep and speech channels through Host and checks what Robolectric's audio
 * shadows recorded: the raw PCM written to AudioTrack, and each MediaPlayer created for speech
 * with its source URI. Listeners are installed before Host.start so they catch everything the
 * activity does. The main looper is advanced by hand so that delayed repeats fire at known times.
 */
package vn.obrovo.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test
    fun beepIs80msOf1500HzPcm() {
        val written = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.write(data) }
        val activity = Host.start().get()
        assertEquals("success(true)", Host.call(activity, "vn.obrovo.app/beep", "playBeep").text)

        val pcm = written.toByteArray()
        // 80 ms at 8000 samples a second is 640 samples of 16 bits, so 1280 bytes.
        assertEquals(1280, pcm.size)
        for (i in 0 until 640) {
            // Little-endian: the low byte is masked to unsigned, and the high byte keeps its sign
            // through shl, which gives a signed 16-bit value.
            val sample = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            // Each sample must match a full-scale sine within 1; for i = 1 the expected value is
            // 32767 * sin(2π * 1500 / 8000), about 30273.
            assertTrue("sample $i", abs(sample - 32767 * sin(2 * PI * 1500 * i / 8000)) <= 1.0)
        }
    }

    @Test
    fun speechRepeatsAfterEachCompletionUntilStopped() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each player reports 500 ms of media and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 100) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val looper = shadowOf(Looper.getMainLooper())
        val activity = Host.start().get()
        fun speak(text: String, repeatCount: Int) =
            Host.call(activity, "vn.obrovo.app/tts", "speak", mapOf("text" to text, "repeatCount" to repeatCount)).text

        // Plays at 0 ms, completes at 600 ms; the repeat starts 1200 ms later.
        assertEquals("success(true)", speak("Xin chào", 5))
        val source = players[0].sourceUri.toString()
        assertTrue(source, source.contains("tl=vi") && source.endsWith("q=Xin+ch%C3%A0o"))
        // This stops one millisecond short of the repeat at 1800 ms, so only the first player
        // exists yet.
        looper.idleFor(Duration.ofMillis(1799))
        assertEquals(1, players.size)
        looper.idleFor(Duration.ofMillis(1 + 200))
        assertEquals(2, players.size)
        // Empty text answers false and leaves the repeating speech playing.
        assertEquals("success(false)", speak("", 1))
        assertTrue(players[1].isReallyPlaying)
        // After 10 s there are exactly three players, and every one loaded the first URI, so
        // repeats reuse the same text.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(3, players.size)
        assertTrue(players.all { it.sourceUri.toString() == source })

        assertEquals("success(true)", speak("Một", 2))
        looper.idleFor(Duration.ofMillis(700))
        // Stopping 700 ms into the new speech cancels its pending repeat, so no fifth player ever
        // appears.
        assertEquals("success(true)", Host.call(activity, "vn.obrovo.app/tts", "stop").text)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(4, players.size)
    }
}

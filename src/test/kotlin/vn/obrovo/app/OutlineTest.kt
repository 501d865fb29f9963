/*
 * Calls each overload of the helper imported as Outline and checks that the platform object it
 * returns or changes carries the arguments given. These include an ImageReader's width, a label, a
 * class loader's parent, a muxer on a file descriptor, a lowercased locale range, an object built
 * from the activity, and a view's autofill flag.
 */
package vn.obrovo.app

import android.graphics.ImageFormat
import android.media.MediaMuxer
import android.view.View
import com.google.android.gms.common.util.`zzc$$ExternalSyntheticApiModelOutline0` as Outline
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class OutlineTest {
    @Test
    fun eachWrapperBuildsThePlatformObject() {
        val reader = Outline.m(64, 48).setImageFormat(ImageFormat.YUV_420_888).build()
        assertEquals(64, reader.width)
        assertEquals("till", Outline.m("till", 0, 0xFF112233.toInt()).label)
        val loader = Outline.m("/nowhere.apk", javaClass.classLoader)
        assertEquals(javaClass.classLoader, loader.parent)
        val file = File.createTempFile("muxer", ".mp4").apply { deleteOnExit() }
        // The muxer is released inside use, before its file descriptor closes.
        RandomAccessFile(file, "rw").use { Outline.m(it.fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).release() }
        assertEquals("vi-vn", Outline.m("vi-VN").range)

        // The overload that takes an activity needs a launched one, so Host.start runs here.
        val activity = Host.start().get()
        assertNotNull(Outline.m(activity))
        val view = FlutterView(RuntimeEnvironment.getApplication())
        Outline.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
    }
}

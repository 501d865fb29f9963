/*
 * Checks the customer-display channel from end to end. MainActivity shows a
 * CustomerDisplayPresentation on a second display, attaches the cached secondary engine to it, and
 * forwards updateData JSON to that engine's Dart side, which the messenger records as
 * receivedByDart. The second display is added only after start, and a separate test checks that
 * with one display the call answers false.
 */
package vn.obrovo.app

import android.view.ViewGroup
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    private val channel = "vn.obrovo.app/display"

    /**
     * Takes the dialog shown last, so after a re-show it is the new presentation; the cast fails
     * if another dialog came last.
     */
    private fun shown() = ShadowDialog.getLatestDialog() as CustomerDisplayPresentation

    @Test
    fun theCustomerDisplayShowsTheSecondEngineAndReceivesData() {
        val activity = Host.start().get()
        ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val secondary = FlutterEngineCache.getInstance().get("secondary_engine")
        val received = secondary.dartExecutor.binaryMessenger.receivedByDart

        assertEquals("success(true)", Host.call(activity, channel, "showSecondaryDisplay").text)
        assertEquals("success(true)", Host.call(activity, channel, "updateData", """{"total":1}""").text)
        val first = shown()
        assertTrue(first.isShowing)
        // The default display has id 0, so the display added here has id 1.
        assertEquals(1, first.display.displayId)
        val view = first.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FlutterView
        assertSame(secondary, view.attachedFlutterEngine)
        // The resumed lifecycle message must come before the data, so the whole list is compared
        // in order.
        assertEquals(listOf("flutter/lifecycle AppLifecycleState.resumed", """$channel updateData {"total":1}"""), received)

        Host.call(activity, channel, "hideSecondaryDisplay")
        assertFalse(first.isShowing)

        // With no presentation, updateData shows a new one first, then forwards the data.
        assertEquals("success(true)", Host.call(activity, channel, "updateData", """{"total":2}""").text)
        // A new Presentation object is required, not the hidden one shown again.
        assertTrue(shown() !== first && shown().isShowing)
        assertEquals("""$channel updateData {"total":2}""", received.last())
    }

    @Test
    fun withOneDisplayUpdateDataAnswersFalse() {
        val activity = Host.start().get()
        assertEquals("success(false)", Host.call(activity, channel, "updateData", "{}").text)
    }
}

/*
 * Checks that a USB attach, whether it arrives as a new intent or as a broadcast, makes
 * MainActivity start itself afresh in a new, cleared task, finish, and ask for process exit.
 * Detach events do none of these. asksExit catches the exit request so the JVM keeps running.
 */
package vn.obrovo.app

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestartTest {
    @Test
    fun usbAttachRelaunchesAndExitsAndDetachIsIgnored() {
        val controller = Host.start()
        val activity = controller.get()
        val app = RuntimeEnvironment.getApplication()
        fun broadcast(action: String) {
            app.sendBroadcast(Intent(action))
            // Idling delivers the queued broadcast to the receiver before the assertions run.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun assertRelaunched() {
            val relaunch = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
            val flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            // Only these two flags are masked in, so any other flags on the relaunch do not fail
            // the check.
            assertEquals(flags, relaunch.flags and flags)
        }

        assertTrue(Host.asksExit { controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)) })
        assertRelaunched()
        assertTrue(activity.isFinishing)
        assertTrue(Host.asksExit { broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED) })
        assertRelaunched()

        assertFalse(Host.asksExit {
            controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        })
        // null means neither detach started anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

/*
 * Checks the settings and bluetooth_helper channels through the intents MainActivity starts: date
 * settings, URLs, and the request to turn Bluetooth on. At first Robolectric accepts any intent.
 * The second half turns activity checking on and registers a settings activity to test the
 * fallbacks.
 */
package vn.obrovo.app

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val channel = "vn.obrovo.app/settings"

    @Test
    fun dateSettingsFallBackToSettingsAndUrlsOpenWhenSomethingCan() {
        val activity = Host.start().get()
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(activity)
        val url = mapOf("url" to "https://obrovo.vn/help")

        assertEquals("success(true)", Host.call(activity, channel, "openDateSettings").text)
        // nextStartedActivity consumes the record, so each assertion sees the next start.
        assertEquals(Settings.ACTION_DATE_SETTINGS, started.nextStartedActivity.action)
        assertEquals("success(true)", Host.call(activity, channel, "openUrl", url).text)
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://obrovo.vn/help", view.action to view.dataString)

        // From here an intent that no activity handles is refused, as on a device.
        shadowOf(app).checkActivities(true)
        // With checking on, nothing handles date settings or general settings, so the call answers
        // an error coded SETTINGS_ERROR.
        assertEquals("SETTINGS_ERROR", Host.call(activity, channel, "openDateSettings").value)
        // An unopenable URL answers false, not an error.
        assertEquals("success(false)", Host.call(activity, channel, "openUrl", url).text)
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals("success(true)", Host.call(activity, channel, "openDateSettings").text)
        // Now the fallback resolves: date settings open general settings.
        assertEquals(Settings.ACTION_SETTINGS, started.nextStartedActivity.action)
    }

    @Test
    fun bluetoothOffAsksTheUserAndOnAsksNothing() {
        val activity = Host.start().get()
        assertEquals("success(true)", Host.call(activity, "bluetooth_helper", "enableBluetooth").text)
        val request = shadowOf(activity).nextStartedActivityForResult
        // 1001 is the request code MainActivity uses.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 1001, request.intent.action to request.requestCode)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals("success(true)", Host.call(activity, "bluetooth_helper", "enableBluetooth").text)
        // With the adapter on, the call succeeds without starting anything.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}

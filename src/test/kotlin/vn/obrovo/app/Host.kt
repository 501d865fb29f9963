/*
 * Builds the simulated surroundings that the tests and Launcher share. It makes UsbDevice objects
 * from a name, ids, class, serial and one endpoint, and registers them with the shadowed
 * UsbManager before MainActivity is built. Calls are fed into the engine's messenger, and the main
 * looper is polled until a Reply is filled. start clears the engine cache and the UsbShadows
 * records, so each test calls it before any other Host use.
 */
package vn.obrovo.app

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.Permission

/**
 * Plays the host around MainActivity for the launcher and the tests: the USB devices Android
 * sees, the Dart side's calls, and the process exit that restartApp asks for.
 */
object Host {
    /**
     * Through UsbShadows.DeviceIds these names give device ids 1006 and 1007.
     */
    const val PRINTER = "/dev/bus/usb/001/006"
    const val SCANNER = "/dev/bus/usb/001/007"

    fun usbDevice(name: String, vendorId: Int, productId: Int, deviceClass: Int, serial: String, endpoint: UsbEndpoint): UsbDevice {
        // One interface whose class is the device class (subclass 1, protocol 2), holding the
        // single endpoint.
        val usbInterface = UsbInterface(0, 0, null, deviceClass, 1, 2)
        usbInterface.setEndpoints(arrayOf(endpoint))
        val configuration = UsbConfiguration(1, null, 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        // The serial reader returns the same serial whatever package asks.
        return UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Obrovo", "Device $vendorId:$productId", "1.0",
            arrayOf(configuration), serial, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = serial
            })
    }

    /** A receipt printer with one bulk OUT endpoint. */
    fun printer(name: String = PRINTER, serial: String = "PRN-0001") =
        usbDevice(name, 1155, 22339, UsbConstants.USB_CLASS_PRINTER, serial, UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))

    /** A barcode scanner with only an interrupt IN endpoint. */
    fun scanner() =
        usbDevice(SCANNER, 1504, 4608, UsbConstants.USB_CLASS_HID, "SCN-0001", UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10))

    fun usbManager(): UsbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /** Gives Android the devices, without permission yet, and launches MainActivity as Android does. */
    fun start(vararg devices: UsbDevice = arrayOf(printer(), scanner())): ActivityController<MainActivity> {
        // Clearing the cache stops engines cached by an earlier start from being found under the
        // same ids.
        FlutterEngineCache.getInstance().clear()
        UsbShadows.clear()
        // false adds each device without permission, so the first request or print has to prompt.
        devices.forEach { shadowOf(usbManager()).addOrUpdateUsbDevice(it, false) }
        // setup() takes the activity through create, start and resume, so the channels exist when
        // it returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A call from the Dart side; waits for an answer that comes from another thread. */
    fun call(activity: MainActivity, channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.binaryMessenger.callFromDart(channel, MethodCall(method, arguments), reply)
        // Polls every 5 ms for up to 60 s, idling the main looper each time so that work posted
        // back to it can answer. On timeout the Reply's text stays null.
        val deadline = System.currentTimeMillis() + 60_000
        while (reply.text == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    /** Runs [block] with System.exit refused; true when it was asked for. */
    fun asksExit(block: () -> Unit): Boolean {
        var asked = false
        val previous = System.getSecurityManager()
        // checkExit sets the flag and then throws, so System.exit inside block fails instead of
        // ending the JVM. Emptying checkPermission lets every other check pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) {
                asked = true
                throw SecurityException("exit($status) refused by the host")
            }

            override fun checkPermission(perm: Permission) {}
        })
        try {
            block()
        } finally {
            // Restored in finally, so the refusing manager never outlives block, even when block
            // throws.
            System.setSecurityManager(previous)
        }
        return asked
    }
}

/** What came back to the Dart side. */
class Reply : MethodChannel.Result {
    /**
     * Volatile because the answer may be written on another thread while call polls it on the test
     * thread.
     */
    @Volatile var text: String? = null
    var value: Any? = null

    override fun success(result: Any?) {
        value = result
        // value is assigned before the volatile text, so a reader that sees text also sees value.
        text = "success($result)"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        value = errorCode
        text = "error($errorCode, $errorMessage, $errorDetails)"
    }

    override fun notImplemented() {
        // Leaves value null.
        text = "notImplemented"
    }
}

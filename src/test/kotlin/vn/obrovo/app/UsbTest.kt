/*
 * Exercises the usb_permission channel against the shadowed devices: listing, permission prompts,
 * raw printing split into chunks, and picking between identical printers by serial.
 * UsbShadows.PrinterConnection records each transfer's count and the bytes each device received.
 * Its script forces partial or empty writes.
 */
package vn.obrovo.app

import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    private val channel = "usb_permission"
    private val printer = mapOf("vendorId" to 1155, "productId" to 22339)
    /**
     * These are the static shadow records, which Host.start clears before each test.
     */
    private val received = UsbShadows.PrinterConnection.received
    private val transfers = UsbShadows.PrinterConnection.transfers

    @Test
    fun listAndPermission() {
        val activity = Host.start().get()
        @Suppress("UNCHECKED_CAST")
        val devices = Host.call(activity, channel, "listAllUsbDevices").value as List<Map<String, Any?>>
        // The deviceIds 1006 and 1007 come from the shadow's bus * 1000 + device rule; portPath is
        // empty for both devices.
        assertEquals(
            listOf(listOf(1155, 22339, 1006, Host.PRINTER, "PRN-0001", ""), listOf(1504, 4608, 1007, Host.SCANNER, "SCN-0001", "")),
            devices.sortedBy { it["deviceId"] as Int }.map {
                listOf(it["vendorId"], it["productId"], it["deviceId"], it["deviceName"], it["serialNumber"], it["portPath"])
            })

        // Without permission the call prompts and answers false.
        assertEquals("success(false)", Host.call(activity, channel, "requestPermission", printer).text)
        assertEquals(listOf(Host.PRINTER), UsbShadows.Manager.prompts)
        // The prompt's mutable PendingIntent must be explicit: it names this package.
        val explicit = Intent("vn.obrovo.app.USB_PERMISSION").setPackage(activity.packageName)
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so non-null
        // proves one was made for this explicit intent.
        assertNotNull(PendingIntent.getBroadcast(activity, 0, explicit, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        Host.usbManager().grantPermission(Host.printer())
        assertEquals("success(true)", Host.call(activity, channel, "requestPermission", printer).text)
        // A vendorId that matches no device gives DEVICE_NOT_FOUND.
        assertEquals("DEVICE_NOT_FOUND", Host.call(activity, channel, "requestPermission", mapOf("vendorId" to 1)).value)
    }

    @Test
    fun printSendsChunksResendsTheRestAndRetriesEmptyWrites() {
        val activity = Host.start().get()
        // With chunkSize 4096, these 10000 bytes go out as 4096, 4096 and 1808.
        val bytes = ByteArray(10000) { it.toByte() }
        fun print(device: Map<String, Int> = printer, data: ByteArray = bytes) =
            Host.call(activity, channel, "printRawBytes", device + mapOf("bytes" to data, "chunkSize" to 4096))

        assertEquals("INVALID_DATA", print(data = ByteArray(0)).value)
        assertEquals("NO_PERMISSION", print().value)
        // Across both failed calls, only one prompt is recorded.
        assertEquals(listOf(Host.PRINTER), UsbShadows.Manager.prompts)
        Host.usbManager().grantPermission(Host.printer())
        assertEquals("success(true)", print().text)
        assertEquals(listOf(4096, 4096, 1808), transfers)

        // A partial write: the rest of that chunk goes out with the next one.
        UsbShadows.PrinterConnection.script.add(3000)
        assertEquals("success(true)", print().text)
        // 3000 of the first 4096 go out; the 1096 left lead the next 4096, leaving 10000 - 3000 -
        // 4096 = 2904 for the last transfer.
        assertEquals(listOf(3000, 4096, 2904), transfers.drop(3))
        // Both jobs arrive whole and in order.
        assertArrayEquals(bytes + bytes, received[Host.PRINTER]!!.toByteArray())

        // An empty write is retried up to three times; then the job stops with what was sent.
        transfers.clear()
        UsbShadows.PrinterConnection.script.addAll(listOf(0, 4096, 0, 0, 0, 0))
        assertEquals("error(SEND_FAILED, Lỗi truyền dữ liệu bulkTransfer, 4096)", print().text)
        // The first empty write is retried and then takes 4096. The next chunk gets four empty
        // writes, one try plus three retries, so the job fails, and its details report the 4096
        // bytes sent.
        assertEquals(listOf(0, 4096, 0, 0, 0, 0), transfers)

        Host.usbManager().grantPermission(Host.scanner())
        // The scanner has only an interrupt IN endpoint, so no endpoint for printing is found.
        assertEquals("NO_ENDPOINT", print(mapOf("vendorId" to 1504, "productId" to 4608)).value)
    }

    @Test
    fun ofTwoIdenticalPrintersTheSerialPicksOne() {
        // Same vendor and product ids as the default printer; only the name and serial differ.
        val second = Host.printer("/dev/bus/usb/001/008", "PRN-0002")
        val activity = Host.start(Host.printer(), second)
        Host.usbManager().grantPermission(Host.printer())
        Host.usbManager().grantPermission(second)
        val job = printer + mapOf("serialNumber" to "PRN-0002", "bytes" to byteArrayOf(0x1b, 0x40))
        assertEquals("success(true)", Host.call(activity.get(), channel, "printRawBytes", job).text)
        // Only the second printer's name received any bytes.
        assertEquals(setOf("/dev/bus/usb/001/008"), received.keys)
    }
}

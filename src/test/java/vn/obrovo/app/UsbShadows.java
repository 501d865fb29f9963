// Robolectric shadows that play the USB devices for the launcher and the tests (no real device here):
// the deviceId that the kernel derives from a device's name, the permission prompt, and the bytes a
// printer receives. Named in src/test/resources/robolectric.properties.
package vn.obrovo.app;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public final class UsbShadows {
    /** Their records outlive a test inside Robolectric's sandbox: cleared before each start. */
    public static void clear() {
        Manager.prompts.clear();
        PrinterConnection.received.clear();
        // The script is cleared as well, so counts that an earlier test left unused cannot cut
        // short the first transfers of the next test.
        PrinterConnection.script.clear();
        PrinterConnection.transfers.clear();
    }

    /** /dev/bus/usb/BBB/DDD has the id BBB * 1000 + DDD. */
    @Implements(UsbDevice.class)
    public static class DeviceIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            // Takes the last two path parts: for /dev/bus/usb/001/006 they are "001" and "006",
            // which gives 1 * 1000 + 6 = 1006. A name with fewer than two parts, or with parts
            // that are not numbers, throws instead of giving an id.
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /** Records each permission prompt by device name; the user answers with UsbManager.grantPermission. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /**
         * Static, so tests read it as UsbShadows.Manager.prompts; it keeps request order and
         * duplicates.
         */
        public static final List<String> prompts = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // The PendingIntent is ignored: nothing is broadcast, and permission changes only
            // through grantPermission.
            prompts.add(device.getDeviceName());
        }
    }

    /**
     * Keeps the bytes each device received. Each transfer takes the next scripted count, if any:
     * that many bytes are taken (0 or less: none, and the count is returned); else all are taken.
     */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Keyed by device name in first-write order; it also serves as the lock for bulkTransfer.
         */
        public static final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();
        /**
         * Consumed front-first, one entry per transfer; when it is empty, each transfer takes its
         * full length.
         */
        public static final ArrayDeque<Integer> script = new ArrayDeque<>();
        /**
         * Every count returned, including zero or negative ones, so tests can see retries.
         */
        public static final List<Integer> transfers = new ArrayList<>();
        /**
         * The connection this shadow backs; its private mDevice field names the device that
         * received the bytes.
         */
        @RealObject private UsbDeviceConnection realConnection;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Polling the script, recording the count and appending the bytes happen under one
            // lock, so transfers from other threads stay in a single order.
            synchronized (received) {
                Integer scripted = script.poll();
                // Scripted 3000 with length 4096 gives 3000; scripted 5000 with length 1808 gives
                // 1808; with no entry, 4096 gives 4096.
                int count = scripted == null ? length : Math.min(scripted, length);
                transfers.add(count);
                // A zero or negative count writes nothing but is still returned, so the caller
                // sees an empty or failed write.
                if (count > 0) {
                    UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
                    // The four-argument bulkTransfer has no offset, so the chunk is taken from
                    // buffer[0].
                    received.computeIfAbsent(device.getDeviceName(), k -> new ByteArrayOutputStream())
                            .write(buffer, 0, count);
                }
                return count;
            }
        }
    }
}

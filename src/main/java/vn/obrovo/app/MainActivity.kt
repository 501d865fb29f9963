/*
 * Hosts the main Flutter screen and answers Dart calls on several method channels: a synthesized
 * beep, opening system settings or a URL, streamed online speech, Bluetooth enabling, USB printer
 * discovery, permission and raw printing, and a customer-facing second screen. onCreate registers
 * a USB attach/detach receiver, takes a Wi-Fi multicast lock and starts a second Flutter engine
 * cached under "secondary_engine" that runs the Dart entrypoint customerDisplayMain;
 * showSecondaryDisplay later resumes that engine and shows CustomerDisplayPresentation on the
 * second display. Speech shares ttsMediaPlayer, ttsHandler and currentTtsSession, where bumping
 * the session number abandons any pending or in-flight playback. USB printing picks a device
 * through a fallback chain and streams the bytes in chunks on a worker thread, answering Flutter
 * on the UI thread. onDestroy undoes the receiver, lock, player and presentation.
 */
package vn.obrovo.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Channel name for every USB call, not only permission requests: listing devices, requesting
     * permission, raw printing and forceResetUsb all go through it.
     */
    private val CHANNEL_USB = "usb_permission"
    private val CHANNEL_DISPLAY = "vn.obrovo.app/display"
    /**
     * Action carried by the PendingIntent given to requestPermission. Within this class nothing
     * listens for it, since usbReceiver's filter covers only attach and detach, so a grant only
     * shows up when Flutter calls again and hasPermission returns true.
     */
    private val ACTION_USB_PERMISSION = "vn.obrovo.app.USB_PERMISSION"

    /**
     * Null whenever no customer display is shown; created lazily by showSecondaryDisplay and
     * dropped by hideSecondaryDisplay, so its non-null state is what updateData checks.
     */
    private var presentation: CustomerDisplayPresentation? = null

    /**
     * Acquired once in onCreate and released in onDestroy only if still held; with reference
     * counting on, that one release balances the one acquire.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Player for the utterance currently preparing or playing; set before prepareAsync so stopTts
     * can release it mid-prepare, and cleared by the completion or error callback only if it still
     * points at that same player.
     */
    private var ttsMediaPlayer: MediaPlayer? = null
    /**
     * Posts the pause between speech repeats on the main looper; stopTts clears all its callbacks,
     * which is why the beep cleanup uses its own Handler.
     */
    private val ttsHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Generation counter for speech: stopTts increments it, and each playback chain captures the
     * value and quits as soon as the field no longer matches.
     */
    private var currentTtsSession = 0

    /**
     * When a running instance is handed a USB attach intent, the app restarts just as it does from
     * usbReceiver; setIntent keeps getIntent pointing at the newest intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
            Log.d("OBROVO_USB", "onNewIntent USB_DEVICE_ATTACHED received, hard restarting app...")
            restartApp()
        }
    }

    /**
     * Restarts the whole process: the launch intent gets CLEAR_TASK and NEW_TASK, finishAffinity
     * closes every activity of the task, the launcher activity is started, then System.exit ends
     * the process. If the package has no launch intent nothing happens, and any exception is only
     * logged.
     */
    private fun restartApp() {
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                finishAffinity()
                startActivity(intent)
                // Ending the process right after scheduling the new launch means process-wide
                // state such as the cached secondary engine and open USB connections starts from
                // scratch.
                System.exit(0)
            }
        } catch (e: Exception) {
            Log.e("OBROVO_USB", "Error hard restarting app", e)
        }
    }

    /**
     * Detach is in the filter too but falls through here; only an attach leads to a restart.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
                Log.d("OBROVO_USB", "BroadcastReceiver USB_DEVICE_ATTACHED received, restarting app...")
                restartApp()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Đăng ký trình lắng nghe cắm rút USB BroadcastReceiver
        try {
            // Registered at runtime for this activity's lifetime and unregistered in onDestroy; a
            // registration failure is logged and the app runs without hot-plug restarts.
            val filter = android.content.IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            registerReceiver(usbReceiver, filter)
        } catch (e: Exception) {
            Log.e("OBROVO_USB", "Could not register usbReceiver", e)
        }

        try {
            // The multicast lock lets the Wi-Fi interface pass multicast packets, which the
            // platform otherwise filters; a failure is logged and startup continues without it.
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("obrovo_multicast_lock")
            multicastLock?.setReferenceCounted(true)
            multicastLock?.acquire()
        } catch (e: Exception) {
            Log.e("OBROVO_NET", "Could not acquire MulticastLock", e)
        }
        // Runs after the receiver and lock are set up, on every onCreate, but returns at once when
        // the engine is already cached.
        initSecondaryEngine()
    }

    /**
     * Starts the second Dart program at most once per process. An activity recreated in the same
     * process finds "secondary_engine" in the cache and reuses the running engine; otherwise
     * plugins are registered, the loader is made ready, customerDisplayMain is executed and the
     * engine is cached. Nothing here removes it from the cache, so it lives until the process
     * ends.
     */
    private fun initSecondaryEngine() {
        if (FlutterEngineCache.getInstance().contains("secondary_engine")) return

        val engine = FlutterEngine(applicationContext)
        
        // ĐĂNG KÝ PLUGINS CHO ENGINE THỨ 2
        io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine)

        // Sử dụng FlutterInjector để lấy thông tin từ app chính
        val flutterLoader = io.flutter.FlutterInjector.instance().flutterLoader()
        // ensureInitializationComplete blocks until the loader is ready; findAppBundlePath is only
        // usable after it, so this pair must come before the entrypoint is built.
        flutterLoader.startInitialization(applicationContext)
        flutterLoader.ensureInitializationComplete(applicationContext, null)

        val entrypoint = DartExecutor.DartEntrypoint(
            flutterLoader.findAppBundlePath(),
            "customerDisplayMain"
        )
        // The Dart entrypoint begins running now with no view attached; it only gets a screen once
        // a presentation shows it.
        engine.dartExecutor.executeDartEntrypoint(entrypoint)
        
        // The same key is read in showSecondaryDisplay, and this put is also what makes the early
        // return in initSecondaryEngine fire next time.
        FlutterEngineCache.getInstance().put("secondary_engine", engine)
        Log.d("OBROVO_DISPLAY", "Secondary Engine INITIALIZED and PLUGINS REGISTERED")
    }

    /**
     * Registers one handler per channel on the main engine's messenger; handlers run on the
     * platform thread, and every channel answers unknown method names with notImplemented.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Kênh phát âm thanh bíp tùy chỉnh
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "vn.obrovo.app/beep").setMethodCallHandler { call, result ->
            if (call.method == "playBeep") {
                try {
                    // At the 8000 Hz rate used in playBeepSound, 80 ms is 640 samples, about 120
                    // sine periods at 1500 Hz.
                    playBeepSound(1500.0, 80) // Tần số 1500Hz, kéo dài 80ms (âm rõ, ngắn ngót)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("OBROVO_BEEP", "Loi phat tieng bip", e)
                    // Reached only when building or starting the AudioTrack throws synchronously;
                    // the delayed cleanup cannot report back here.
                    result.error("BEEP_ERROR", e.message, null)
                }
            } else {
                result.notImplemented()
            }
        }

        // Kênh mở cài đặt ngày giờ của hệ thống Android
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "vn.obrovo.app/settings").setMethodCallHandler { call, result ->
            if (call.method == "openDateSettings") {
                try {
                    // Tries the date-and-time screen first; if that launch throws, the general
                    // settings screen is opened instead, and an error goes back only when both
                    // launches fail.
                    val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    try {
                        // Fallback nếu không mở được trực tiếp trang cài đặt ngày giờ
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        result.success(true)
                    } catch (e2: Exception) {
                        result.error("SETTINGS_ERROR", e2.message, null)
                    }
                }
            } else if (call.method == "openUrl") {
                try {
                    // A missing url becomes an empty string; when no activity can handle the
                    // resulting intent the launch throws and Flutter gets false instead of an
                    // error.
                    val url = call.argument<String>("url") ?: ""
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            } else {
                result.notImplemented()
            }
        }

        // Kênh phát âm thanh Text-to-Speech Online của Google Translate
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "vn.obrovo.app/tts").setMethodCallHandler { call, result ->
            if (call.method == "speak") {
                // repeatCount defaults to 1 and is later clamped to 1..3; true only means playback
                // was started asynchronously, not that audio was heard.
                val text = call.argument<String>("text") ?: ""
                val repeatCount = call.argument<Int>("repeatCount") ?: 1
                // Empty text answers false and leaves any speech already playing untouched.
                if (text.isNotEmpty()) {
                    playOnlineTts(text, repeatCount)
                    result.success(true)
                } else {
                    result.success(false)
                }
            } else if (call.method == "stop") {
                // Stops speech and cancels pending repeats; always answers true, even when nothing
                // was playing.
                stopTts()
                result.success(true)
            } else {
                result.notImplemented()
            }
        }

        // Kênh cấp quyền Bluetooth (Bluetooth Helper)
        val CHANNEL_BLE = "bluetooth_helper"
        // Answers true when the adapter is missing or already on, and true after asking to turn it
        // on, so true never confirms that Bluetooth is actually enabled.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_BLE).setMethodCallHandler { call, result ->
            if (call.method == "enableBluetooth") {
                try {
                    val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                    if (adapter != null && !adapter.isEnabled) {
                        try {
                            // Mở màn hình bật Bluetooth chuẩn của Android
                            val enableBtIntent = Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            // Shows the system enable prompt; the user's choice arrives later as
                            // an activity result with request code 1001, not in this call's
                            // answer.
                            startActivityForResult(enableBtIntent, 1001)
                        } catch (e: Exception) {
                            // Fallback bật ngầm nếu thiết bị hỗ trợ
                            adapter.enable()
                        }
                        result.success(true)
                    } else {
                        result.success(true)
                    }
                } catch (e: Exception) {
                    Log.e("OBROVO_BT", "Error requesting bluetooth enable", e)
                    result.error("BT_ENABLE_ERROR", e.message, null)
                }
            } else {
                result.notImplemented()
            }
        }

        // Kênh xin quyền máy in USB
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_USB).setMethodCallHandler { call, result ->
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            // Builds one map per attached device; null manufacturer and product names become empty
            // strings so every key always holds a value.
            if (call.method == "listAllUsbDevices") {
                val deviceList = usbManager.deviceList
                val list = mutableListOf<Map<String, Any?>>()
                for (device in deviceList.values) {
                    val map = mutableMapOf<String, Any?>()
                    map["vendorId"] = device.vendorId
                    map["productId"] = device.productId
                    map["deviceId"] = device.deviceId
                    map["deviceName"] = device.deviceName
                    map["manufacturerName"] = device.manufacturerName ?: ""
                    map["productName"] = device.productName ?: ""
                    map["deviceClass"] = device.deviceClass
                    map["deviceSubclass"] = device.deviceSubclass
                    // Empty string when the sysfs port path cannot be resolved, so Flutter can
                    // still store and send it back.
                    map["portPath"] = getUsbPortPath(device)
                    try {
                        // Reading serialNumber can throw when the app lacks permission for the
                        // device, so it falls back to an empty string per device instead of
                        // failing the whole list.
                        map["serialNumber"] = device.serialNumber ?: ""
                    } catch (e: Exception) {
                        map["serialNumber"] = ""
                    }
                    list.add(map)
                }
                result.success(list)
            } else if (call.method == "requestPermission") {
                // Answers true if permission is already held, false after asking the system for
                // it, and DEVICE_NOT_FOUND if no attached device matches.
                val vendorId = call.argument<Int>("vendorId") ?: 0
                val productId = call.argument<Int>("productId") ?: 0
                val portPath = call.argument<String>("portPath")
                
                val deviceList = usbManager.deviceList
                // The port path lets two printers with the same VID and PID be told apart, e.g.
                // one on port "1-1.3" and one on "1-1.4"; without a port path this step is
                // skipped.
                var device = if (!portPath.isNullOrEmpty()) {
                    deviceList.values.firstOrNull { 
                        it.vendorId == vendorId && it.productId == productId && getUsbPortPath(it) == portPath 
                    }
                } else null
                
                if (device == null) {
                    // Fallback cũ về VID & PID nếu không khớp cổng PortPath
                    device = deviceList.values.firstOrNull { it.vendorId == vendorId && it.productId == productId }
                }
                
                if (device != null) {
                    if (!usbManager.hasPermission(device)) {
                        // FLAG_MUTABLE lets the system add the device and grant result to the
                        // broadcast, which names this package. Request code 0 with FLAG_UPDATE_CURRENT
                        // reuses one PendingIntent for every request.
                        val pendingIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                        usbManager.requestPermission(device, pendingIntent)
                        // False means a permission prompt was requested; the grant comes later,
                        // and Flutter has to call again to see it.
                        result.success(false) // Chưa có quyền
                    } else {
                        result.success(true) // Đã có quyền
                    }
                } else {
                    result.error("DEVICE_NOT_FOUND", "Không thấy máy in", null)
                }
            } else if (call.method == "printRawBytes") {
                val vendorId = call.argument<Int>("vendorId") ?: 0
                val productId = call.argument<Int>("productId") ?: 0
                val deviceId = call.argument<Int>("deviceId") ?: 0
                val deviceName = call.argument<String>("deviceName")
                val portPath = call.argument<String>("portPath")
                val serialNumber = call.argument<String>("serialNumber")
                // The payload is passed straight to the printer unchanged; chunkSize, delayMs and
                // isLegacyOld are read later on the worker thread.
                val bytes = call.argument<ByteArray>("bytes")
                
                // Empty or missing data is rejected before any device lookup or permission
                // request.
                if (bytes == null || bytes.isEmpty()) {
                    result.error("INVALID_DATA", "Dữ liệu in trống", null)
                    return@setMethodCallHandler
                }
                
                // Hệ thống tìm kiếm thiết bị chặt chẽ: VID/PID + DeviceName (hoặc Port Path / DeviceId)
                val deviceList = usbManager.deviceList
                // Matching runs from most to least specific, and each step only runs while no
                // device has been found: port path, serial number, device id or name, then plain
                // VID and PID.
                var device: UsbDevice? = null
                
                // 1. Khớp chính xác theo Cổng vật lý (Physical Port) - Ưu tiên số 1
                if (!portPath.isNullOrEmpty()) {
                    device = deviceList.values.firstOrNull { 
                        it.vendorId == vendorId && it.productId == productId && getUsbPortPath(it) == portPath 
                    }
                    if (device != null) Log.d("OBROVO_USB_NATIVE", "🎯 [PORT MATCH] Đã khớp đúng máy in theo Cổng cắm vật lý: $portPath")
                }
                
                // 2. Khớp chính xác theo Serial Number (nếu không khớp được Port)
                if (device == null && !serialNumber.isNullOrEmpty()) {
                    device = deviceList.values.firstOrNull { candidate ->
                        candidate.vendorId == vendorId && candidate.productId == productId && try {
                            // A serial that cannot be read is treated as no match rather than
                            // aborting the search.
                            candidate.serialNumber == serialNumber
                        } catch (e: Exception) {
                            false
                        }
                    }
                    if (device != null) Log.d("OBROVO_USB_NATIVE", "🎯 [SERIAL MATCH] Đã khớp đúng máy in theo Serial: $serialNumber")
                }
                
                // 3. Tìm id chính xác theo VID/PID và deviceId hoặc deviceName
                if (device == null) {
                    device = deviceList.values.firstOrNull { candidate ->
                        candidate.vendorId == vendorId && candidate.productId == productId && 
                        ((deviceId > 0 && candidate.deviceId == deviceId) || (!deviceName.isNullOrEmpty() && candidate.deviceName == deviceName))
                    }
                }
                
                // 4. Nếu vẫn không tìm thấy, tìm theo VID/PID duy nhất (fallback an toàn cuối cùng)
                if (device == null) {
                    // Last step: the first device with the same VID and PID, which with several
                    // identical printers attached may be any of them.
                    device = deviceList.values.firstOrNull { candidate ->
                        candidate.vendorId == vendorId && candidate.productId == productId
                    }
                }
                
                if (device == null) {
                    result.error("DEVICE_NOT_FOUND", "Không tìm thấy máy in USB (VID: $vendorId, PID: $productId, Port: $portPath)", null)
                    return@setMethodCallHandler
                }
                
                // Without permission a request is fired and NO_PERMISSION returned, so the print
                // must be sent again after the user grants access.
                if (!usbManager.hasPermission(device)) {
                    val pendingIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    usbManager.requestPermission(device, pendingIntent)
                    result.error("NO_PERMISSION", "Chưa có quyền truy cập máy in USB", null)
                    return@setMethodCallHandler
                }
                
                // The transfer runs on its own thread because each bulkTransfer may block for up
                // to 15 seconds; every answer is posted back with runOnUiThread because a
                // MethodChannel result must be answered on the platform thread.
                Thread {
                    try {
                        // A failure to raise thread priority is ignored and printing goes ahead at
                        // normal priority.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
                    } catch (e: Exception) {}
                    
                    // Declared outside the try so the finally block can release and close whatever
                    // was opened, including on the early returns below.
                    var connection: android.hardware.usb.UsbDeviceConnection? = null
                    var claimedInterface: android.hardware.usb.UsbInterface? = null
                    // Tracks bytes already sent so the exception path can report how far printing
                    // got.
                    var totalSent = 0
                    
                    try {
                        Log.d("OBROVO_USB_NATIVE", "=== BẮT ĐẦU IN NATIVE USB ===")
                        Log.d("OBROVO_USB_NATIVE", "Device: ${device.deviceName}, VID: ${device.vendorId}, PID: ${device.productId}, DevId: ${device.deviceId}")
                        Log.d("OBROVO_USB_NATIVE", "Manufacturer: ${device.manufacturerName}, Product: ${device.productName}")
                        Log.d("OBROVO_USB_NATIVE", "InterfaceCount: ${device.interfaceCount}")
                        
                        // openDevice returns null when the device cannot be opened, which is
                        // answered as OPEN_FAILED.
                        connection = usbManager.openDevice(device)
                        if (connection == null) {
                            Log.e("OBROVO_USB_NATIVE", "LỖI: manager.openDevice trả về null (không có quyền hoặc cổng bị chiếm)")
                            runOnUiThread { result.error("OPEN_FAILED", "Không thể mở kết nối USB", null) }
                            return@Thread
                        }
                        
                        var targetInterface: android.hardware.usb.UsbInterface? = null
                        var endpoint: android.hardware.usb.UsbEndpoint? = null
                        
                        // Takes the first bulk OUT endpoint, scanning interfaces and then
                        // endpoints in order; the inner break ends the endpoint loop and the check
                        // below ends the interface loop. E.g. an interface with bulk IN 0x81 and
                        // bulk OUT 0x02 yields 0x02.
                        for (i in 0 until device.interfaceCount) {
                            val iface = device.getInterface(i)
                            Log.d("OBROVO_USB_NATIVE", "Interface #$i: id=${iface.id}, class=${iface.interfaceClass}, subclass=${iface.interfaceSubclass}, endpointCount=${iface.endpointCount}")
                            for (j in 0 until iface.endpointCount) {
                                val ep = iface.getEndpoint(j)
                                val isOut = ep.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT
                                val isBulk = ep.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
                                Log.d("OBROVO_USB_NATIVE", "  -> Endpoint #$j: address=0x${Integer.toHexString(ep.address)}, dir=${if (isOut) "OUT" else "IN"}, type=${if (isBulk) "BULK" else ep.type}, maxPacket=${ep.maxPacketSize}")
                                if (isOut && isBulk) {
                                    targetInterface = iface
                                    endpoint = ep
                                    break
                                }
                            }
                            if (endpoint != null) break
                        }
                        
                        if (endpoint == null || targetInterface == null) {
                            Log.e("OBROVO_USB_NATIVE", "❌ Không tìm thấy Bulk OUT Endpoint nào trên thiết bị!")
                            runOnUiThread { result.error("NO_ENDPOINT", "Không tìm thấy endpoint USB", null) }
                            return@Thread
                        }
                        
                        // Set before claiming so the finally block releases the interface whatever
                        // claimInterface returns.
                        claimedInterface = targetInterface
                        // Reads the flag off the call on this worker thread; when true a 100 ms
                        // pause follows the claim before any data is sent.
                        val isLegacyOld = call.argument<Boolean>("isLegacyOld") ?: false
                        
                        // Passing true asks the system to detach any kernel driver bound to the
                        // interface so this connection can use it.
                        val claimed = connection.claimInterface(claimedInterface, true)
                        Log.d("OBROVO_USB_NATIVE", "  => Claim Interface #${claimedInterface.id} result: $claimed")
                        
                        if (isLegacyOld) {
                            try {
                                Thread.sleep(100)
                            } catch (e: Exception) {}
                        }
                        
                        // Nạp delay và chunk size từ Flutter
                        val chunkSize = call.argument<Int>("chunkSize") ?: 4096
                        val delayMs = call.argument<Int>("delayMs") ?: 0
                        
                        Log.d("OBROVO_USB_NATIVE", "Tổng dung lượng: ${bytes.size} bytes (${(bytes.size / 1024.0).toString().take(5)} KB), ChunkSize: $chunkSize, DelayMs: $delayMs")
                        // Logs up to the first 20 bytes as hex, e.g. a payload starting with 0x1B
                        // 0x40 shows as "1B 40 ...".
                        Log.d("OBROVO_USB_NATIVE", "20 Byte đầu tiên: [${bytes.take(20).joinToString(" ") { String.format("%02X", it) }}]")
                        
                        // Chia tách dữ liệu thành các gói theo chunkSize
                        var offset = 0
                        var packetCount = 0
                        
                        // Each pass sends up to chunkSize bytes from offset and then advances by
                        // what was actually written. E.g. 10000 bytes with chunkSize 4096 go out
                        // as 4096, 4096 and 1808; if the first write only took 3000, the next
                        // chunk starts at byte 3000.
                        while (offset < bytes.size) {
                            packetCount++
                            val length = Math.min(chunkSize, bytes.size - offset)
                            val chunk = bytes.copyOfRange(offset, offset + length)
                            
                            // Hex previews of up to the first 12 and last 6 bytes of the chunk,
                            // used only for logging.
                            val startHex = chunk.take(Math.min(12, chunk.size)).joinToString(" ") { String.format("%02X", it) }
                            val endHex = if (chunk.size > 12) chunk.takeLast(6).joinToString(" ") { String.format("%02X", it) } else ""
                            
                            // 15000 ms timeout per attempt; the return value is the number of
                            // bytes written, with a negative value on failure.
                            var transferred = connection.bulkTransfer(endpoint, chunk, length, 15000)
                            
                            // Thử lại tối đa 3 lần nếu không gửi được byte nào
                            var retryCount = 0
                            // Only a zero-byte write is retried, up to three more times 50 ms
                            // apart; a negative result skips the retries and goes straight to the
                            // failure check.
                            while (transferred == 0 && retryCount < 3) {
                                Thread.sleep(50)
                                retryCount++
                                transferred = connection.bulkTransfer(endpoint, chunk, length, 15000)
                            }
                            
                            // Breaking here leaves offset short of the payload size, which the
                            // check after the loop turns into SEND_FAILED.
                            if (transferred <= 0) {
                                Log.e("OBROVO_USB_NATIVE", "❌ Gói #$packetCount (offset=$offset, len=$length) GẶP LỖI transferred = $transferred")
                                break
                            }
                            
                            if (transferred < length) {
                                Log.w("OBROVO_USB_NATIVE", "⚠️ Gói #$packetCount chỉ gửi được $transferred/$length bytes -> gửi tiếp phần còn lại")
                            }
                            
                            // Keeps logs short: logs the first five chunks, every tenth one, and
                            // the one that finishes the payload.
                            if (packetCount <= 5 || packetCount % 10 == 0 || offset + transferred >= bytes.size) {
                                Log.d("OBROVO_USB_NATIVE", "📦 Gói #$packetCount (offset=$offset, len=$length, gửi=$transferred) -> Đầu: [$startHex]${if (endHex.isNotEmpty()) " .. Đuôi: [$endHex]" else ""}")
                            }
                            
                            // Sử dụng số byte thực tế được gửi đi để dịch chuyển offset an toàn
                            offset += transferred
                            // totalSent mirrors offset so an exception reports the bytes already
                            // delivered.
                            totalSent = offset
                            
                            // Delay giữa các gói
                            if (delayMs > 0) {
                                // The pause also follows the final chunk, delaying the success
                                // answer by delayMs.
                                Thread.sleep(delayMs.toLong())
                            }
                        }
                        
                        // Success only when every byte was written; otherwise the error details
                        // carry the count sent, e.g. 8192 of 10000.
                        if (offset >= bytes.size) {
                            Log.d("OBROVO_USB_NATIVE", "🎉 ĐÃ TRUYỀN TOÀN BỘ ${bytes.size} BYTES THÀNH CÔNG VÀO MÁY IN!")
                            runOnUiThread { result.success(true) }
                        } else {
                            runOnUiThread { result.error("SEND_FAILED", "Lỗi truyền dữ liệu bulkTransfer", offset) }
                        }
                        
                    } catch (e: Exception) {
                        Log.e("OBROVO_USB_NATIVE", "❌ Exception trong Native USB Thread", e)
                        runOnUiThread { result.error("ERROR", e.message, totalSent) }
                    } finally {
                        // Runs for every exit from the try, including the early returns: the
                        // interface is released first, then the connection closed, each ignoring
                        // its own exceptions.
                        if (claimedInterface != null && connection != null) {
                            try {
                                connection.releaseInterface(claimedInterface)
                                Log.d("OBROVO_USB_NATIVE", "Đã releaseInterface thành công")
                            } catch (e: Exception) {}
                        }
                        try {
                            connection?.close()
                            Log.d("OBROVO_USB_NATIVE", "Đã close connection thành công")
                        } catch (e: Exception) {}
                    }
                }.start()
            } else if (call.method == "forceResetUsb") {
                // Only asks the VM to collect garbage and answers true; no USB device or
                // connection is touched.
                try {
                    // Gọi System.gc() để ép thu gom rác
                    System.gc()
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            } else {
                result.notImplemented()
            }
        }

        // Kênh màn hình phụ khách hàng (Customer Display)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_DISPLAY).setMethodCallHandler { call, result ->
            when (call.method) {
                "showSecondaryDisplay" -> {
                    // Always answers true, even when no second display exists and nothing was
                    // shown.
                    showSecondaryDisplay()
                    result.success(true)
                }
                "hideSecondaryDisplay" -> {
                    hideSecondaryDisplay()
                    result.success(true)
                }
                "updateData" -> {
                    // The argument is expected to be a String; anything else reaches updateData as
                    // null.
                    val json = call.arguments as? String
                    Log.d("OBROVO_DISPLAY", "Received updateData from Flutter, presentation is null: ${presentation == null}")
                    if (presentation != null) {
                        presentation?.updateData(json)
                        result.success(true)
                    } else {
                        // Nếu presentation bị mất nhưng vẫn có màn hình phụ, thử khởi tạo lại
                        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                        // More than one display means a second screen is attached, so the
                        // presentation is recreated and the data forwarded; with a single display
                        // Flutter gets false.
                        val displays = dm.displays
                        if (displays.size > 1) {
                            Log.d("OBROVO_DISPLAY", "Presentation was null but secondary display exists, trying to show...")
                            // showSecondaryDisplay creates the presentation before trying to show
                            // it, so even a failed show leaves a non-null presentation that still
                            // receives the data.
                            showSecondaryDisplay()
                            presentation?.updateData(json)
                            result.success(true)
                        } else {
                            result.success(false)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Always uses the second entry of the display list. An existing presentation is reused as is,
     * and the secondary engine is told it is resumed before the dialog is shown; errors are logged
     * and never reach Flutter.
     */
    private fun showSecondaryDisplay() {
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        if (displays.size > 1) {
            val display = displays[1] // Lấy màn hình thứ 2
            if (presentation == null) {
                presentation = CustomerDisplayPresentation(this, display)
            }
            
            try {
                // Báo engine phụ chuyển sang trạng thái resumed
                val secondaryEngine = FlutterEngineCache.getInstance().get("secondary_engine")
                // If the engine is not in the cache the lifecycle call is skipped and the
                // presentation is still shown.
                secondaryEngine?.lifecycleChannel?.appIsResumed()

                presentation?.show()
                Log.d("OBROVO_DISPLAY", "Showing secondary display - Size: ${display.width}x${display.height}")
            } catch (e: Exception) {
                Log.e("OBROVO_DISPLAY", "Error showing presentation", e)
            }
        } else {
            Log.w("OBROVO_DISPLAY", "No secondary display found")
        }
    }

    private fun hideSecondaryDisplay() {
        // Dropping the reference makes the next show build a fresh presentation on whatever the
        // second display is then.
        presentation?.dismiss()
        presentation = null
    }

    /**
     * Builds a 16-bit mono PCM sine in memory and plays it once. For 80 ms at 8000 Hz: numSamples
     * = 80 * 8000 / 1000 = 640, and buffer holds 1280 bytes, two per sample.
     */
    private fun playBeepSound(frequency: Double, durationMs: Int) {
        val sampleRate = 8000
        val numSamples = durationMs * sampleRate / 1000
        val samples = DoubleArray(numSamples)
        val buffer = ByteArray(2 * numSamples)

        // Sinh mẫu sóng Sine
        for (i in 0 until numSamples) {
            // sampleRate / frequency is the period in samples, 8000 / 1500 ≈ 5.33, so sample i
            // sits at phase 2π·i / 5.33.
            samples[i] = Math.sin(2.0 * Math.PI * i / (sampleRate / frequency))
        }

        var idx = 0
        for (dVal in samples) {
            // Đổi thành giá trị bit 16-bit (âm thanh PCM)
            val s = (dVal * 32767).toInt().toShort()
            // Low byte first, the little-endian order 16-bit PCM expects: 1000 (0x03E8) is stored
            // as 0xE8 then 0x03.
            buffer[idx++] = (s.toInt() and 0x00ff).toByte()
            buffer[idx++] = ((s.toInt() and 0xff00) ushr 8).toByte()
        }

        // MODE_STATIC takes the whole clip up front, which is why the buffer is written before
        // play is called.
        val audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            buffer.size,
            AudioTrack.MODE_STATIC
        )
        audioTrack.write(buffer, 0, buffer.size)
        audioTrack.play()
        
        // Tự động giải phóng AudioTrack sau khi âm thanh kết thúc
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try {
                audioTrack.stop()
                audioTrack.release()
            } catch (e: Exception) {}
        }, (durationMs + 50).toLong())
    }

    private fun stopTts() {
        // Incremented before anything is released so prepared, completion and pending repeat
        // callbacks all see a stale session and do nothing.
        currentTtsSession++
        ttsHandler.removeCallbacksAndMessages(null)
        try {
            // With no current player only the session bump and callback removal take effect.
            if (ttsMediaPlayer != null) {
                if (ttsMediaPlayer?.isPlaying == true) {
                    ttsMediaPlayer?.stop()
                }
                ttsMediaPlayer?.reset()
                ttsMediaPlayer?.release()
                ttsMediaPlayer = null
            }
        } catch (e: Exception) {
            Log.e("OBROVO_TTS", "Error stopping TTS player", e)
        }
    }

    /**
     * Each request cuts off the previous one; repeats are clamped to 1..3 (5 becomes 3, 0 becomes
     * 1), and the session is captured after stopTts has incremented it.
     */
    private fun playOnlineTts(text: String, repeatCount: Int) {
        stopTts()
        val totalLoops = repeatCount.coerceIn(1, 3)
        val session = currentTtsSession
        doPlayOnlineTts(session, this, text, totalLoops, 0)
    }

    /**
     * Plays one pass of the text and chains the next. It quits if the session is stale, streams
     * the audio with prepareAsync, and on completion schedules the next pass 1200 ms later while
     * passes remain. E.g. totalLoops 2: pass 0 ends, 0 + 1 < 2 so pass 1 is queued; pass 1 ends, 2
     * < 2 fails and the chain stops.
     */
    private fun doPlayOnlineTts(session: Int, act: MainActivity, text: String, totalLoops: Int, currentLoop: Int) {
        if (session != act.currentTtsSession) return
        try {
            // The text is URL-encoded before being placed in the q parameter, so spaces become "+"
            // and non-ASCII letters are percent-escaped.
            val encodedText = java.net.URLEncoder.encode(text, "UTF-8")
            val url = "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&tl=vi&q=$encodedText"
            
            val player = MediaPlayer()
            // Stored before preparing so stopTts can release a player that is still loading.
            act.ttsMediaPlayer = player
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            
            val headers = HashMap<String, String>()
            // The streaming request is sent with a desktop browser User-Agent header.
            headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            
            player.setDataSource(act.applicationContext, android.net.Uri.parse(url), headers)
            player.setOnPreparedListener { mp ->
                if (session == act.currentTtsSession) {
                    mp.start()
                } else {
                    try { mp.release() } catch (e: Exception) {}
                }
            }
            player.setOnCompletionListener { mp ->
                try { mp.release() } catch (e: Exception) {}
                if (act.ttsMediaPlayer == mp) {
                    act.ttsMediaPlayer = null
                }
                // The next pass is queued only while this session is current and passes remain;
                // the check is repeated when the delay fires, since a stop may come in between.
                if (session == act.currentTtsSession && currentLoop + 1 < totalLoops) {
                    act.ttsHandler.postDelayed({
                        if (session == act.currentTtsSession) {
                            doPlayOnlineTts(session, act, text, totalLoops, currentLoop + 1)
                        }
                    }, 1200)
                }
            }
            // An error releases the player and ends the chain; no further passes are queued.
            player.setOnErrorListener { mp, what, extra ->
                try { mp.release() } catch (e: Exception) {}
                if (act.ttsMediaPlayer == mp) {
                    act.ttsMediaPlayer = null
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            // Any exception while setting up is swallowed; nothing plays and Flutter has already
            // been answered true.
            player.prepareAsync()
        } catch (e: Exception) {}
    }

    /**
     * Maps a device node to its sysfs port name. "/dev/bus/usb/001/006" splits into six parts,
     * giving bus 1 and device 6; the sysfs device entry whose busnum and devnum files hold 1 and 6
     * gives a name like "1-1.4". Returns "" when parsing fails, the directory is missing, nothing
     * matches or any read throws.
     */
    private fun getUsbPortPath(device: UsbDevice): String {
        return try {
            val deviceName = device.deviceName // VD: /dev/bus/usb/001/006
            val parts = deviceName.split("/")
            if (parts.size >= 5) {
                val busStr = parts[parts.size - 2]
                val devStr = parts[parts.size - 1]
                val busnum = busStr.toIntOrNull()
                val devnum = devStr.toIntOrNull()
                
                if (busnum != null && devnum != null) {
                    val sysDir = File("/sys/bus/usb/devices")
                    if (sysDir.exists() && sysDir.isDirectory) {
                        sysDir.listFiles()?.forEach { file ->
                            if (file.name.contains("-") && !file.name.contains(":")) {
                                val busnumFile = File(file, "busnum")
                                val devnumFile = File(file, "devnum")
                                if (busnumFile.exists() && devnumFile.exists()) {
                                    val busnumVal = busnumFile.readText().trim().toIntOrNull()
                                    val devnumVal = devnumFile.readText().trim().toIntOrNull()
                                    if (busnumVal == busnum && devnumVal == devnum) {
                                        // forEach is inline, so this return exits getUsbPortPath
                                        // directly with the first match.
                                        return file.name // VD: 1-1.4
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ""
        } catch (e: Exception) {
            ""
        }
    }

    override fun onDestroy() {
        // Speech is stopped and the presentation dismissed before the receiver is unregistered. An
        // unregister failure is ignored. The multicast lock taken in onCreate is released.
        stopTts()
        hideSecondaryDisplay()
        try {
            unregisterReceiver(usbReceiver)
        } catch (e: Exception) {}
        // Checking isHeld first skips the release when acquiring in onCreate failed.
        multicastLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }
}

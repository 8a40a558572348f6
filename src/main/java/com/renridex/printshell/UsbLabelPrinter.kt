/*
 * Sends a base64-encoded PNG label image to the first attached USB device that looks like a
 * printer. printPngBase64 drives the whole path: it picks a candidate from UsbManager's device
 * list, asks for permission through a broadcast-backed suspend call if needed, and decodes the
 * image to a Bitmap. It then thresholds the image to black and white at the print width, wraps it
 * in ESC/POS raster commands and streams it over a bulk OUT endpoint. Every outcome comes back as
 * a string, "ok" on success and a message otherwise, instead of an exception.
 */
package com.renridex.printshell

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class UsbLabelPrinter(private val context: Context) {
    /**
     * Snapshot for callers; connected is true whenever a candidate exists, and all fields are
     * empty, zero or false when none is found.
     */
    data class Status(
        val hasPermission: Boolean,
        val deviceName: String,
        val vendorId: Int,
        val productId: Int,
        val connected: Boolean,
    )

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    fun listPrinterCandidates(): List<UsbDevice> {
        return usbManager.deviceList.values.filter { isLikelyPrinter(it) }
    }

    fun currentStatus(): Status {
        // Only the first candidate in the device map's iteration order is reported, the same pick
        // printPngBase64 makes.
        val candidate = listPrinterCandidates().firstOrNull() ?: return Status(false, "", 0, 0, false)
        return Status(
            hasPermission = usbManager.hasPermission(candidate),
            deviceName = candidate.deviceName ?: "",
            vendorId = candidate.vendorId,
            productId = candidate.productId,
            connected = true,
        )
    }

    // A device counts as a printer if it reports the printer class or has any bulk OUT endpoint.
    private fun isLikelyPrinter(device: UsbDevice): Boolean {
        // The device-level class is checked first; devices that declare their class per interface
        // fall through to the interface loop.
        if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                return true
            }
        }
        // Fallback: any bulk OUT endpoint qualifies, so devices of other classes that have one are
        // listed as candidates too.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (e in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns at once if permission is already held; otherwise registers a receiver, fires the
     * system request and suspends until the broadcast reports granted or denied.
     */
    suspend fun ensurePermission(device: UsbDevice): Boolean {
        if (usbManager.hasPermission(device)) return true
        return suspendCancellableCoroutine { cont ->
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent?) {
                    if (intent == null || intent.action != ACTION_USB_PERMISSION) return
                    try {
                        // The receiver removes itself on the first matching broadcast, so every
                        // call registers a fresh one; a failed unregister is ignored.
                        context.unregisterReceiver(this)
                    } catch (_: Exception) {}
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // The isActive check avoids resuming a continuation that was already cancelled
                    // or resumed.
                    if (cont.isActive) cont.resume(granted)
                }
            }
            // From API 33 the export flag is passed explicitly when registering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
            // Mutable so the system can attach the permission result extras; the package makes the
            // intent explicit, so only this app receives it.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
            // rather than creating new ones.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                flags,
            )
            usbManager.requestPermission(device, pendingIntent)
            // Removes the receiver if the caller is cancelled before any broadcast arrives.
            cont.invokeOnCancellation {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Runs on the IO dispatcher because of the per-pixel loops and the blocking bulk transfers;
     * the final result is writeBulk's "ok" or its error message.
     */
    suspend fun printPngBase64(imageDataUrl: String, widthMm: Int, heightMm: Int): String = withContext(Dispatchers.IO) {
        val device = listPrinterCandidates().firstOrNull()
            ?: return@withContext "未检测到 USB 打印机，请用 OTG 连接并供电"
        if (!ensurePermission(device)) return@withContext "未授予 USB 权限"
        val png = decodeBase64Image(imageDataUrl) ?: return@withContext "图片解码失败"
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return@withContext "无法解析图片"
        val mono = toMonoBitmap(bitmap, widthMm)
        val escPos = buildEscPosRaster(mono)
        writeBulk(device, escPos)
    }

    /**
     * Accepts either a data URL or bare base64; for "data:image/png;base64,iVBOR..." only
     * "iVBOR..." is decoded, and malformed input yields null instead of throwing.
     */
    private fun decodeBase64Image(dataUrl: String): ByteArray? {
        val comma = dataUrl.indexOf(',')
        val base64 = if (dataUrl.startsWith("data:", true) && comma > 0) {
            dataUrl.substring(comma + 1)
        } else {
            dataUrl
        }
        return try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (_: Exception) {
            null
        }
    }

    // Scales to the print width (8 dots per mm, at most 576 dots) and thresholds to black/white.
    private fun toMonoBitmap(src: Bitmap, widthMm: Int): Bitmap {
        // Example: 58 mm gives 464 dots; 80 mm gives 640, which is capped to 576; 10 mm is raised
        // to 20 mm, giving 160.
        val printDots = widthMm.coerceIn(20, 120) * 8
        val targetWidth = printDots.coerceAtMost(576)
        val ratio = targetWidth.toFloat() / src.width
        // Height keeps the aspect ratio: a 1000x500 source at 576 dots gives ratio 0.576 and 288
        // rows, never fewer than 8.
        val targetHeight = (src.height * ratio).toInt().coerceAtLeast(8)
        val scaled = Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
        val out = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        for (y in 0 until targetHeight) {
            for (x in 0 until targetWidth) {
                val c = scaled.getPixel(x, y)
                val a = Color.alpha(c)
                // Transparent pixels are blended over white paper, so an unfilled background prints white.
                val lum = (0.3 * Color.red(c) + 0.59 * Color.green(c) + 0.11 * Color.blue(c)).toInt() * a / 255 + 255 - a
                // Weighted luminance below 168 prints black, so a mid-grey of 150 becomes black
                // while 200 becomes white.
                out.setPixel(x, y, if (lum < 168) Color.BLACK else Color.WHITE)
            }
        }
        // createScaledBitmap may hand back the source itself, so only a distinct copy is recycled
        // and the caller's bitmap is left intact.
        if (scaled !== src) scaled.recycle()
        return out
    }

    // ESC @ (init), GS v 0 raster image, then ESC d 3 to feed three lines.
    private fun buildEscPosRaster(bmp: Bitmap): ByteArray {
        val w = bmp.width
        val h = bmp.height
        // Rows are padded to whole bytes: 576 dots give 72 bytes, and 100 dots give 13 bytes with
        // 4 unused bits.
        val bytesPerLine = (w + 7) / 8
        val raster = ByteArray(bytesPerLine * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // An exact match on Color.BLACK works because toMonoBitmap writes only BLACK or
                // WHITE.
                if (bmp.getPixel(x, y) == Color.BLACK) {
                    val idx = y * bytesPerLine + (x / 8)
                    // Bits run most significant first: x=0 sets 0x80, x=7 sets 0x01, and x=9 sets
                    // 0x40 in the row's second byte.
                    raster[idx] = (raster[idx].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        // Width in bytes and height in dots follow as little-endian 16-bit values; for h=300 the
        // bytes are 0x2C, 0x01.
        val header = byteArrayOf(
            0x1B, 0x40,
            0x1D, 0x76, 0x30, 0x00,
            (bytesPerLine and 0xFF).toByte(),
            ((bytesPerLine shr 8) and 0xFF).toByte(),
            (h and 0xFF).toByte(),
            ((h shr 8) and 0xFF).toByte(),
        )
        val feed = byteArrayOf(0x1B, 0x64, 0x03)
        return header + raster + feed
    }

    private fun writeBulk(device: UsbDevice, data: ByteArray): String {
        var outEndpoint: UsbEndpoint? = null
        var intf: UsbInterface? = null
        var connection: UsbDeviceConnection? = null
        return try {
            // Picks the first bulk OUT endpoint across all interfaces, the same rule as the
            // isLikelyPrinter fallback.
            for (i in 0 until device.interfaceCount) {
                val candidate = device.getInterface(i)
                for (e in 0 until candidate.endpointCount) {
                    val ep = candidate.getEndpoint(e)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.direction == UsbConstants.USB_DIR_OUT
                    ) {
                        intf = candidate
                        outEndpoint = ep
                        break
                    }
                }
                if (outEndpoint != null) break
            }
            if (intf == null || outEndpoint == null) return "设备无可用 USB OUT 端点"
            // An early return here still runs finally, which skips close while connection is null.
            connection = usbManager.openDevice(device) ?: return "打开 USB 设备失败"
            // force=true lets the claim detach any kernel driver bound to the interface.
            if (!connection.claimInterface(intf, true)) return "占用 USB 接口失败"
            var offset = 0
            // Chunks follow the endpoint's packet size but never fall below 64 bytes; at 64, a
            // 40,000-byte job takes 625 transfers, each with a 5-second timeout.
            val chunkSize = outEndpoint.maxPacketSize.coerceAtLeast(64)
            while (offset < data.size) {
                val len = minOf(chunkSize, data.size - offset)
                val sent = connection.bulkTransfer(
                    outEndpoint,
                    data,
                    offset,
                    len,
                    5000,
                )
                // A zero or negative count aborts the job and reports how far it got; partial
                // sends advance offset by the bytes actually written.
                if (sent <= 0) return "USB 写入失败 offset=$offset"
                offset += sent
            }
            "ok"
        } catch (e: Exception) {
            "USB 打印异常: ${e.message}"
        } finally {
            // The connection is closed on success, early return or exception alike.
            try {
                connection?.close()
            } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * Must match both the PendingIntent's intent and the receiver's filter for the permission
         * result to be delivered.
         */
        const val ACTION_USB_PERMISSION = "com.renridex.printshell.USB_PERMISSION"
    }
}

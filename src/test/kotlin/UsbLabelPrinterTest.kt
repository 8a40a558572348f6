/*
 * Calls UsbLabelPrinter.printPngBase64 directly, without the activity, and checks the bytes and
 * transfers that UsbPrinterStub records. The checks cover which devices count as printers, how the
 * image is scaled to the paper width, how transparency prints, how writes are split and resumed,
 * and the message for each failure. Every print runs in runBlocking, so each result is ready when
 * the assertions run.
 */
package com.renridex.printshell

import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import com.renridex.printshell.stub.UsbPrinterStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsbLabelPrinterTest {
    private val printer by lazy { UsbLabelPrinter(RuntimeEnvironment.getApplication()) }
    /**
     * Dark even columns give each raster byte the pattern 0xAA.
     */
    private val image = pngBase64(160, 8) { x, _ -> x % 2 == 0 }

    @Before
    fun resetPrinter() = UsbPrinterStub.reset()

    /**
     * Only the image and the width vary. The last argument stays 40.
     */
    private fun print(image: String = this.image, widthMm: Int = 20) = runBlocking { printer.printPngBase64(image, widthMm, 40) }

    /** Width in bytes and height in dots of the GS v 0 header that the printer received. */
    private fun rasterSize(): Pair<Int, Int> {
        val b = UsbPrinterStub.received.toByteArray().map { it.toInt() and 0xFF }
        // Masking with 0xFF stops bytes of 0x80 and above from turning negative before the
        // low/high pairs are combined.
        return (b[6] or (b[7] shl 8)) to (b[8] or (b[9] shl 8))
    }

    @Test
    fun printerCandidatesByClassOrBulkOutEndpoint() {
        UsbPrinterStub.attach(UsbPrinterStub.device(UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_VENDOR_SPEC, null, "/dev/a"))
        UsbPrinterStub.attach(UsbPrinterStub.device(UsbConstants.USB_CLASS_PER_INTERFACE, UsbConstants.USB_CLASS_PRINTER, null, "/dev/b"))
        UsbPrinterStub.attach(UsbPrinterStub.device(UsbConstants.USB_CLASS_PER_INTERFACE, UsbConstants.USB_CLASS_VENDOR_SPEC, 64, "/dev/c"))
        UsbPrinterStub.attach(UsbPrinterStub.device(UsbConstants.USB_CLASS_PER_INTERFACE, UsbConstants.USB_CLASS_HID, null, "/dev/d"))
        // /dev/a qualifies by device class even without an OUT endpoint, and /dev/c by its bulk
        // OUT endpoint alone. The HID device with neither is left out.
        assertEquals(setOf("/dev/a", "/dev/b", "/dev/c"), printer.listPrinterCandidates().map { it.deviceName }.toSet())
    }

    @Test
    fun printWidthIsClampedAndHeightKeepsTheAspect() {
        UsbPrinterStub.attach(hasPermission = true)
        assertEquals("ok", print(pngBase64(320, 100), widthMm = 10))
        // 10 mm would be 80 dots, yet 20 bytes come out, which is 160 dots or 20 mm. The height
        // follows the aspect: 100 * 160 / 320 = 50.
        assertEquals(20 to 50, rasterSize())
        UsbPrinterStub.received.reset()
        assertEquals("ok", print(pngBase64(1000, 10), widthMm = 200))
        // 200 mm is cut to 72 bytes (576 dots). 10 * 576 / 1000 is 5.76, and the test expects a
        // height of 8 dots.
        assertEquals(72 to 8, rasterSize())
    }

    @Test
    fun transparentBackgroundPrintsWhite() {
        UsbPrinterStub.attach(hasPermission = true)
        // a new bitmap is transparent throughout
        assertEquals("ok", print(pngBase64(Bitmap.createBitmap(160, 8, Bitmap.Config.ARGB_8888))))
        // Bytes 10 to 169 are the 20 x 8 raster bytes, all zero, so no dots print.
        assertTrue(UsbPrinterStub.received.toByteArray().copyOfRange(10, 10 + 20 * 8).all { it == 0.toByte() })
    }

    @Test
    fun writesInChunksOfThePacketSizeAndResumesPartialSends() {
        UsbPrinterStub.attach(UsbPrinterStub.device(outPacketSize = 16), hasPermission = true)
        UsbPrinterStub.maxAcceptedPerTransfer = 50
        assertEquals("ok", print())
        assertEquals(10 + 20 * 8 + 3, UsbPrinterStub.received.size())
        // The first request is 64 bytes even though the endpoint's packet size is 16. The 50-byte
        // cap forces resends, yet all 173 bytes still arrive.
        assertEquals(64, UsbPrinterStub.transferLengths.first())
        assertTrue(UsbPrinterStub.transferLengths.all { it <= 64 })
    }

    @Test
    fun printFailuresAreReportedAsMessages() {
        assertEquals("未检测到 USB 打印机，请用 OTG 连接并供电", print())
        val device = UsbPrinterStub.attach(hasPermission = true)
        assertEquals("图片解码失败", print("not*base64!"))
        UsbPrinterStub.failingTransfer = 1
        // Transfer 0 delivered 64 bytes, so the failing transfer 1 reports offset 64.
        assertEquals("USB 写入失败 offset=64", print())
        UsbPrinterStub.claimRefused = true
        // failingTransfer is still set, so the claim is checked before any transfer.
        assertEquals("占用 USB 接口失败", print())
        UsbPrinterStub.openFails = true
        assertEquals("打开 USB 设备失败", print())
        UsbPrinterStub.attach(UsbPrinterStub.device(outPacketSize = null, name = device.deviceName), hasPermission = true)
        // Attaching under the same name replaces the device. openFails and claimRefused are still
        // set, yet the endpoint message wins, so the endpoint check comes before opening.
        assertEquals("设备无可用 USB OUT 端点", print())
    }
}

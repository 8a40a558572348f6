/*
 * Stand-in for the USB label printer, a device this machine lacks, under Robolectric. It builds a
 * real UsbDevice, attaches it through Robolectric's ShadowUsbManager, answers the permission
 * request as the system dialog does (by sending the app's PendingIntent with the answer), and keeps
 * the bytes that the app writes on the bulk endpoint. Its settings make a transfer short or fail,
 * refuse the claim or make openDevice give null. robolectric.properties registers the shadows.
 */
package com.renridex.printshell.stub

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

object UsbPrinterStub {
    /** The user's answer in the permission dialog. */
    var grantOnRequest = true
    var openFails = false
    var claimRefused = false
    /** Bytes one bulk transfer takes at the most. */
    var maxAcceptedPerTransfer = Int.MAX_VALUE
    /** Index of the bulk transfer that fails, -1 for none. */
    var failingTransfer = -1
    val received = ByteArrayOutputStream()
    /** Length the app asked for in each bulk transfer. */
    val transferLengths = mutableListOf<Int>()

    /** deviceClass and interfaceClass 7 are the printer class; outPacketSize null gives no bulk OUT endpoint. */
    fun device(
        deviceClass: Int = UsbConstants.USB_CLASS_PER_INTERFACE,
        interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER,
        outPacketSize: Int? = 64,
        name: String = "/dev/bus/usb/001/002",
    ): UsbDevice {
        val intf = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
        val endpoints = mutableListOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))
        outPacketSize?.let { endpoints += UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, it, 0) }
        intf.setEndpoints(endpoints.toTypedArray())
        val config = UsbConfiguration(1, "label", 0x80, 50)
        config.setInterfaces(arrayOf(intf))
        return UsbDevice.Builder(
            name, 0x0416, 0x5011, deviceClass, 0, 0, "Stub", "Label printer", "1.0",
            arrayOf(config), "0001", false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
    }

    fun attach(device: UsbDevice = device(), hasPermission: Boolean = false): UsbDevice {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission)
        return device
    }

    fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)

    /** Robolectric resets its own USB state between tests, but not this; tests call it first. */
    fun reset() {
        grantOnRequest = true
        openFails = false
        claimRefused = false
        maxAcceptedPerTransfer = Int.MAX_VALUE
        failingTransfer = -1
        received.reset()
        transferLengths.clear()
    }
}

@Implements(UsbManager::class)
class ShadowPrinterUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = UsbPrinterStub.grantOnRequest
        if (granted) grantPermission(device)
        pi.send(
            RuntimeEnvironment.getApplication(),
            0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (UsbPrinterStub.openFails) null else super.openDevice(device)
}

@Implements(UsbDeviceConnection::class)
class ShadowPrinterConnection {
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = !UsbPrinterStub.claimRefused

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val stub = UsbPrinterStub
        if (stub.transferLengths.size == stub.failingTransfer) return -1
        stub.transferLengths += length
        val sent = minOf(length, stub.maxAcceptedPerTransfer)
        stub.received.write(buffer, offset, sent)
        return sent
    }
}

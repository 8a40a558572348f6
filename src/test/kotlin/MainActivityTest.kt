/*
 * Drives MainActivity under Robolectric through Launcher, with UsbPrinterStub as the USB printer,
 * and checks what the page, the status bar and the printer each receive. UsbPrinterStub keeps its
 * settings and received bytes from one test to the next, so @Before resets them before every test.
 * Print calls go to the PrintBridge that the activity registers on the WebView as
 * DouyinPrintBridge. printImage answers at once, and the outcome reaches the page later as a
 * __onAndroidPrintResult(...) script, which printResult waits for. pngBase64 builds the images
 * those prints carry.
 */
package com.renridex.printshell

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.renridex.printshell.stub.Launcher
import com.renridex.printshell.stub.UsbPrinterStub
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A PNG of width x height, white but for the pixels that [dark] names, which are mid-grey (150). */
fun pngBase64(width: Int, height: Int, dark: (Int, Int) -> Boolean = { _, _ -> false }): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) {
        // Dark pixels are 150 and the rest 200. The print tests expect 150 to become a dot and 200
        // to stay blank, so the printer's threshold lies between the two.
        bitmap.setPixel(x, y, if (dark(x, y)) Color.rgb(150, 150, 150) else Color.rgb(200, 200, 200))
    }
    return pngBase64(bitmap)
}

fun pngBase64(bitmap: Bitmap): String {
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the Base64 on one line, so it can follow a data:image/png;base64, prefix and
    // sit inside a JSON string.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val status get() = activity.findViewById<TextView>(R.id.usbStatus).text.toString()
    /**
     * Fetched from the interfaces that the shadow recorded, so tests call the bridge's methods
     * directly rather than through page script. The cast holds only while the activity registers a
     * PrintBridge under this name.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("DouyinPrintBridge") as PrintBridge

    @Before
    fun resetPrinter() = UsbPrinterStub.reset()

    private fun launch(url: String? = null) {
        controller = Launcher.launch(url)
    }

    /** Runs the main looper until the page gets the print result; the print itself runs on the IO dispatcher. */
    private fun printResult(): JSONObject {
        // 1000 rounds with a 10 ms sleep each give the print about ten seconds before the test
        // fails.
        repeat(1000) {
            // Idling runs the work posted to the main thread, including the result script that the
            // IO work hands back.
            shadowOf(Looper.getMainLooper()).idle()
            // The value is null before any script runs, and the elvis turns that into an empty
            // string.
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.contains("__onAndroidPrintResult(")) {
                webView.evaluateJavascript("", null) // the next print waits for its own result
                // The script is __onAndroidPrintResult(<json>), so the text between the opening
                // bracket and the final one is the JSON result.
                return JSONObject(script.substringAfter("__onAndroidPrintResult(").removeSuffix(")"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("the page got no print result")
    }

    @Test
    fun opensTheHomePageWithTheBridge() {
        launch()
        assertEquals(BuildConfig.DEFAULT_HOME_URL, shadowOf(webView).lastLoadedUrl)
        // A blank extra falls back to the default home URL, the same as no extra at all.
        launch("  ")
        assertEquals(BuildConfig.DEFAULT_HOME_URL, shadowOf(webView).lastLoadedUrl)
        launch("https://home.example/douyin/labels")
        assertEquals("https://home.example/douyin/labels", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // The shell's marker is appended to the WebView's own user agent rather than replacing it.
        assertTrue(webView.settings.userAgentString.endsWith(" DouyinPrintShell/0.1"))
        val bar = activity.findViewById<ViewGroup>(R.id.statusBar)
        assertEquals(bar, activity.findViewById<TextView>(R.id.usbStatus).parent)
        assertEquals(bar, activity.findViewById<TextView>(R.id.reloadBtn).parent)
        assertEquals("ok", bridge.ping())
    }

    @Test
    fun pagesOfOtherOriginsAreNeitherStartedNorNavigatedTo() {
        launch("http://localhost:8080/labels")
        // A home URL on another origin is refused at start, and the default home URL loads
        // instead.
        assertEquals(BuildConfig.DEFAULT_HOME_URL, shadowOf(webView).lastLoadedUrl)
        val navigate = { url: String ->
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        }
        // false lets the WebView load the page itself, which happens only for the home host.
        assertFalse(navigate("https://home.example/douyin/orders"))
        assertTrue(navigate("https://other.example/douyin/"))
        // A host that merely begins with the home host is still another origin and is blocked.
        assertTrue(navigate("https://home.example.other.example/"))
    }

    @Test
    fun statusLineFollowsThePrinter() {
        launch()
        assertEquals("USB：未连接打印机（OTG 插入后授权）", status)
        val device = UsbPrinterStub.attach(hasPermission = false)
        // The printer is attached after launch, so the text changes only because the page-start
        // hook refreshes the status. VID 1046 is the stub's vendor ID 0x0416 in decimal.
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://localhost/", null)
        assertEquals("USB：已连接，等待授权 VID=1046", status)
        UsbPrinterStub.attach(device, hasPermission = true)
        // A pause and resume also refreshes it. 20497 is the product ID 0x5011 in decimal.
        controller.pause().resume()
        assertEquals("USB：就绪 VID=1046 PID=20497", status)
    }

    @Test
    fun reloadButtonReloadsAndRefreshesStatus() {
        launch()
        UsbPrinterStub.attach(hasPermission = true)
        activity.findViewById<TextView>(R.id.reloadBtn).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(status.startsWith("USB：就绪"))
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        launch()
        shadowOf(webView).pushEntryToHistory("http://localhost/a")
        shadowOf(webView).pushEntryToHistory("http://localhost/b")
        // Down and up are both sent, as a real key press would send them.
        val back = { for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK)) }
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one goBack the history has no earlier entry, so the second back finishes the
        // activity.
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun finishedPageGetsTheReadyFlag() {
        launch()
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.DEFAULT_HOME_URL)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("window.__DOUYIN_PRINT_SHELL__ = true;"))
        assertTrue(script.contains("window.__onAndroidBridgeReady()"))
    }

    @Test
    fun getStatusDescribesThePrinter() {
        UsbPrinterStub.attach(hasPermission = true)
        launch()
        val st = JSONObject(bridge.getStatus())
        assertEquals(true, st.getBoolean("ok"))
        assertEquals("DouyinPrintBridge", st.getString("bridge"))
        assertEquals(true, st.getBoolean("connected"))
        assertEquals(true, st.getBoolean("hasPermission"))
        assertEquals("/dev/bus/usb/001/002", st.getString("deviceName"))
        assertEquals(0x0416, st.getInt("vendorId"))
        assertEquals(0x5011, st.getInt("productId"))
        // candidates counts the attached devices that qualify as printers, here only the one stub
        // device.
        assertEquals(1, st.getInt("candidates"))
    }

    @Test
    fun printImageAnswersAtOnceAndReportsBadPayloads() {
        launch()
        // The queued answer returns before any printing. An empty image then comes back as a
        // failure through printResult.
        assertEquals("{\"queued\":true}", bridge.printImage("{\"image\":\"\"}"))
        assertEquals("{\"ok\":false,\"message\":\"图片为空\"}", printResult().toString())
        bridge.printImage("not json")
        // An unparseable payload is caught and reported as a message with this prefix, not thrown
        // to the page.
        assertTrue(printResult().getString("message").startsWith("打印异常: "))
    }

    @Test
    fun printsOnTheUsbPrinterAfterAskingPermission() {
        UsbPrinterStub.attach(hasPermission = false)
        launch()
        // 160 px is 20 mm at 8 dots/mm: no scaling; dark pixels at x 0..3 and 9 of every row
        val image = "data:image/png;base64," + pngBase64(160, 8) { x, _ -> x < 4 || x == 9 }
        bridge.printImage(JSONObject().put("image", image).put("widthMm", 20).put("heightMm", 10).toString())
        assertEquals("{\"ok\":true,\"message\":\"已通过 USB 打印\"}", printResult().toString())
        // Each row is 160 dots in 20 bytes, most significant bit first. x 0..3 set the top four
        // bits of byte 0 (0xF0), and x 9 is the second bit of byte 1 (0x40).
        val row = ByteArray(20).also { it[0] = 0xF0.toByte(); it[1] = 0x40 }
        // Ten header bytes carry the GS v 0 raster size as low/high byte pairs (20 bytes wide, 8
        // dots high). Eight identical rows follow, then three trailing bytes.
        val expected = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 20, 0, 8, 0) +
            (1..8).fold(ByteArray(0)) { acc, _ -> acc + row } + byteArrayOf(0x1B, 0x64, 3)
        assertArrayEquals(expected, UsbPrinterStub.received.toByteArray())
        // the permission result goes to this app alone
        assertEquals(activity.packageName, shadowOf(activity.application).broadcastIntents.last().`package`)

        UsbPrinterStub.grantOnRequest = false
        UsbPrinterStub.attach(hasPermission = false)
        // With no widthMm or heightMm given, the denied permission is reported before any image
        // work matters.
        bridge.printImage(JSONObject().put("image", image).toString())
        assertEquals("未授予 USB 权限", printResult().getString("message"))
    }

    @Test
    fun attachedPrinterOpensTheAppAndRefreshesStatus() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val attached = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage("com.renridex.printshell")
        // single() fails unless exactly one activity of this package handles a USB attach.
        val info = pm.queryIntentActivities(attached, PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        assertEquals(R.xml.usb_device_filter, info.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        launch()
        UsbPrinterStub.attach(hasPermission = false)
        // newIntent hands the attach intent to the running activity, which refreshes the status
        // line.
        controller.newIntent(attached)
        assertEquals("USB：已连接，等待授权 VID=1046", status)
    }
}

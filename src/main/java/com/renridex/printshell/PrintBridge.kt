/*
 * Exposes the USB label printer to page JavaScript, which can ping it, read a JSON status snapshot
 * or submit a base64 PNG for printing. Printing is asynchronous: printImage returns at once, and
 * the outcome arrives later through a call to window.__onAndroidPrintResult in the page with an ok
 * flag and a message.
 */
package com.renridex.printshell

import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PrintBridge(
    private val webView: WebView,
    private val printer: UsbLabelPrinter,
    private val scope: CoroutineScope,
) {
    @JavascriptInterface
    fun ping(): String = "ok"

    @JavascriptInterface
    fun getStatus(): String {
        // Each call queries the printer afresh, and candidates reports only how many devices
        // listPrinterCandidates returned.
        val st = printer.currentStatus()
        return JSONObject()
            .put("ok", true)
            .put("bridge", "DouyinPrintBridge")
            .put("connected", st.connected)
            .put("hasPermission", st.hasPermission)
            .put("deviceName", st.deviceName)
            .put("vendorId", st.vendorId)
            .put("productId", st.productId)
            .put("candidates", printer.listPrinterCandidates().size)
            .toString()
    }

    /**
     * @param payloadJson {"image":"base64PNG","widthMm":60,"heightMm":40}
     */
    @JavascriptInterface
    fun printImage(payloadJson: String): String {
        // Bridge methods are invoked off the main thread, so the work is dispatched to the main
        // thread, which WebView calls such as evaluateJavascript require.
        scope.launch(Dispatchers.Main.immediate) {
            val result =
                runCatching {
                    val obj = JSONObject(payloadJson)
                    val image = obj.optString("image")
                    // A missing or non-numeric size falls back to 60 by 40 mm.
                    val w = obj.optInt("widthMm", 60)
                    val h = obj.optInt("heightMm", 40)
                    if (image.isBlank()) {
                        "图片为空"
                    } else {
                        printer.printPngBase64(image, w, h)
                    }
                }.getOrElse { e -> "打印异常: ${e.message}" }

            val payload =
                JSONObject()
                    .put("ok", result == "ok")
                    .put("message", if (result == "ok") "已通过 USB 打印" else result)
                    .toString()
            webView.evaluateJavascript(
                "window.__onAndroidPrintResult && window.__onAndroidPrintResult($payload)",
                null,
            )
        }
        return JSONObject().put("queued", true).toString()
    }
}

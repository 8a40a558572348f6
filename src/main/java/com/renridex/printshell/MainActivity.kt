/*
 * Hosts one WebView that loads a configured home page and gives its JavaScript a USB label printer
 * bridge. onCreate must run first, because it creates the WebView, the status label and the
 * printer that every other method uses. Navigation stays on the home page's origin. After each
 * page loads, a ready flag and an optional page callback are injected. The USB status line is
 * recomputed from the printer on page start and finish, reload, new intents and resume.
 */
package com.renridex.printshell

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var usbStatus: TextView
    /**
     * The same printer instance is handed to the bridge, so the status line and the page's
     * getStatus read one device state.
     */
    private lateinit var printer: UsbLabelPrinter

    companion object {
        /**
         * Intent extra key for an alternative start URL, which is used only when isHomeOrigin
         * accepts it.
         */
        const val EXTRA_URL = "home_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        usbStatus = findViewById(R.id.usbStatus)
        printer = UsbLabelPrinter(this)

        findViewById<View>(R.id.reloadBtn).setOnClickListener {
            webView.reload()
            refreshUsbStatus()
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        // Compatibility mode lets a secure page load some plain HTTP subresources instead of
        // blocking all of them.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // A marker is appended to the default user agent so that served pages can tell they run
        // inside this shell.
        settings.userAgentString = settings.userAgentString + " DouyinPrintShell/0.1"
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Remote inspection of page content is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        // JS: window.DouyinPrintBridge.ping() / getStatus() / printImage(json)
        webView.addJavascriptInterface(
            PrintBridge(webView, printer, lifecycleScope),
            "DouyinPrintBridge",
        )

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so links to any other origin do nothing,
            // while same-origin links load in this WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = !isHomeOrigin(request.url.toString())

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                refreshUsbStatus()
            }

            override fun onPageFinished(view: WebView, url: String) {
                // This runs after every finished load, so each new page gets the ready flag again.
                injectBridgeReadyFlag()
                refreshUsbStatus()
            }
        }

        // Start page from the intent extra if set, not blank and on the default page's origin, else the default page
        val url = intent?.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() && isHomeOrigin(it) }
             ?: BuildConfig.DEFAULT_HOME_URL

        webView.loadUrl(url)
        refreshUsbStatus()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the stored intent is replaced and nothing is loaded here, so an EXTRA_URL carried
        // by a new intent is not opened by this method.
        setIntent(intent)
        refreshUsbStatus()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The isInitialized check keeps a back press that arrives before onCreate has assigned the
        // WebView from throwing.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshUsbStatus()
    }

    // Only pages on the default page's scheme, host and port get the print bridge.
    private fun isHomeOrigin(url: String): Boolean {
        val home = Uri.parse(BuildConfig.DEFAULT_HOME_URL)
        val uri = Uri.parse(url)
        // Both comparisons ignore case, and the authority includes the port. For a home page on
        // https with host h, any https URL on host h matches, but the same host over http, or with
        // an added port, does not.
        return uri.scheme.equals(home.scheme, true) && uri.authority.equals(home.authority, true)
    }

    private fun injectBridgeReadyFlag() {
        // The page learns the bridge is present either by checking the flag or by defining
        // window.__onAndroidBridgeReady before the load finishes, which avoids polling.
        webView.evaluateJavascript(
            """(function(){
  window.__DOUYIN_PRINT_SHELL__ = true;
  if (window.__onAndroidBridgeReady) window.__onAndroidBridgeReady();
})();""".trimIndent(),
            null,
        )
    }

    private fun refreshUsbStatus() {
        val st = printer.currentStatus()
        usbStatus.text =
            when {
                !st.connected -> "USB：未连接打印机（OTG 插入后授权）"
                !st.hasPermission -> "USB：已连接，等待授权 VID=${st.vendorId}"
                else -> "USB：就绪 VID=${st.vendorId} PID=${st.productId}"
            }
    }
}

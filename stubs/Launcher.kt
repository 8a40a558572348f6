/*
 * Stand-in for the Android launcher, the start of the app under Robolectric, its host here: it
 * resolves the launcher intent from the manifest, starts MainActivity with it as a tap on the icon
 * does, and prints what the screen shows. Not a test; surefire leaves it out unless named:
 *   mvn -q test -Dtest=Launcher [-Dhome_url=URL] [-Dprinter=waiting|ready]
 * -Dprinter attaches the stand-in USB printer, without permission (waiting) or with it (ready).
 */
package com.renridex.printshell.stub

import android.webkit.WebView
import android.widget.TextView
import com.renridex.printshell.MainActivity
import com.renridex.printshell.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        System.getProperty("printer")?.let { UsbPrinterStub.attach(hasPermission = it == "ready") }
        val activity = launch(System.getProperty("home_url")).get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println(activity.findViewById<TextView>(R.id.usbStatus).text)
        println("URL: " + shadowOf(webView).lastLoadedUrl)
        println("User agent: " + webView.settings.userAgentString)
    }

    companion object {
        /** Starts MainActivity with the launcher intent, and homeUrl as its home_url extra when given. */
        fun launch(homeUrl: String? = null): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            homeUrl?.let { intent.putExtra(MainActivity.EXTRA_URL, it) }
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }
    }
}

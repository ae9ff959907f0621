package com.wellefen.pocapan

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import backend.DeviceApiServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Keeps every script run on a WebView with its callback, where Robolectric keeps only the last.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script to callback
    }
}

val WebView.scripts: MutableList<Pair<String, ValueCallback<String>?>>
    get() = Shadow.extract<RecordingWebView>(this).scripts

/** Answers the last script containing [marker] as the page would. */
fun WebView.answer(marker: String, result: String?) {
    scripts.last { marker in it.first }.second!!.onReceiveValue(result)
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun startMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Runs the app's page-load hooks as the WebView does when a page has loaded. */
fun MainActivity.finishPage(url: String) {
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
    idle()
}

/** Waits, running the main looper, until [condition] holds. */
fun await(condition: () -> Boolean) {
    val deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos()
    while (!condition()) {
        check(System.nanoTime() < deadline) { "condition not met in time" }
        Thread.sleep(20)
        idle()
    }
}

/** The backend stand-in that every test's app reaches, started once. */
object Backend {
    var server = start(0)

    fun start(port: Int) = DeviceApiServer(port).start().also {
        System.setProperty("pocapan.api.url", it.url)
    }
}

package com.wellefen.pocapan

import android.content.Intent
import android.net.Uri
import com.wellefen.pocapan.ads.AdMobMessageHandler
import com.wellefen.pocapan.ads.AdPopcornMessageHandler
import com.wellefen.pocapan.util.UrlUtil
import com.wellefen.pocapan.util.WebViewUtil
import com.wellefen.pocapan.web.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun mainScreenLoadsTheWebAppWithItsBridges() {
        val webView = startMain().get().webView
        assertEquals(DEFAULT_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(shadowOf(webView).getJavascriptInterface("AdMob") is AdMobMessageHandler)
        assertTrue(shadowOf(webView).getJavascriptInterface("AdPopcorn") is AdPopcornMessageHandler)
    }

    @Test
    fun intentDataChoosesThePage() {
        val intent = Intent(DEEP_LINK_DEFAULT_ACTION, Uri.parse("https://app.alpha-site.example/items/7"))
        val webView = startMain(intent).get().webView
        assertEquals("https://app.alpha-site.example/items/7", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageLoadReadsLocalStorageOnServiceDomainsOnlyAndVerifiesTheBridge() {
        val activity = startMain().get()
        activity.finishPage("https://shop.alpha-site.example/")
        assertTrue(activity.webView.scripts.any { "localStorage.getItem('artist')" in it.first })
        assertTrue(activity.webView.scripts.last().first.contains("typeof window.Android"))

        activity.webView.scripts.clear()
        activity.finishPage("https://elsewhere.example/")
        assertEquals(1, activity.webView.scripts.size)
        assertTrue(activity.webView.scripts.single().first.contains("typeof window.Android"))
    }

    @Test
    fun serviceDomainMatch() {
        assertTrue(UrlUtil.isWelleFenDomain("https://alpha-site.example/a"))
        assertTrue(UrlUtil.isWelleFenDomain("https://APP.Beta-Site.example"))
        assertTrue(UrlUtil.isWelleFenDomain("https://x.y.beta-site.example"))
        assertFalse(UrlUtil.isWelleFenDomain("https://xalpha-site.example"))
        assertFalse(UrlUtil.isWelleFenDomain("https://alpha-site.example.evil.example"))
        assertFalse(UrlUtil.isWelleFenDomain("not a url"))
    }

    @Test
    fun verificationResults() {
        assertEquals(WebViewUtil.InterfaceVerificationResult(true), WebViewUtil.parseVerificationResult("ok"))
        assertEquals("undefined", WebViewUtil.parseVerificationResult("undefined").errorType)
        val missing = WebViewUtil.parseVerificationResult("missing:logout,clearHistory")
        assertEquals(listOf("logout", "clearHistory"), missing.missingMethods)
        assertFalse(missing.isValid)
        assertFalse(WebViewUtil.parseVerificationResult("missing:retryFcmTokenSend").isValid)
        assertEquals("error", WebViewUtil.parseVerificationResult("error:boom").errorType)
        assertEquals("unknown", WebViewUtil.parseVerificationResult("null").errorType)
    }
}

package com.wellefen.pocapan

import com.google.android.gms.ads.StandInFullScreenAd
import com.igaworks.adpopcorn.AdpopcornExtension
import com.wellefen.pocapan.ads.AdMobMessageHandler
import com.wellefen.pocapan.ads.AdPopcornMessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val unitId = "ca-app-pub-3940256099942544/5224354917"
    private val webView = startMain().get().webView
    private val adMob = shadowOf(webView).getJavascriptInterface("AdMob") as AdMobMessageHandler
    private val adPopcorn = shadowOf(webView).getJavascriptInterface("AdPopcorn") as AdPopcornMessageHandler

    @Before
    fun setUp() {
        AdpopcornExtension.userId = null
        AdpopcornExtension.offerRewards.clear()
    }

    /** Posts [message] as the page does and gives the events the page then receives. */
    private fun post(handler: (String) -> Unit, message: String): List<String> {
        webView.scripts.clear()
        handler(message)
        idle()
        return webView.scripts.map { Regex("'([a-zA-Z]+:?[a-zA-Z]+)'").find(it.first)!!.groupValues[1] }
    }

    private fun detail(event: String) =
        JSONObject(webView.scripts.first { "'$event'" in it.first }.first.substringAfter("{ detail: ").substringBefore(" });"))

    private fun assertRewardShown(kind: String) {
        assertEquals(
            listOf("admob:${kind}Impression", "admob:${kind}UserEarnedReward", "admob:${kind}Closed"),
            post(adMob::postMessage, """{"action":"show${kind.replaceFirstChar(Char::uppercase)}"}""")
        )
        assertEquals(StandInFullScreenAd.REWARD_TYPE, detail("admob:${kind}UserEarnedReward").getString("type"))
        assertEquals(StandInFullScreenAd.REWARD_AMOUNT, detail("admob:${kind}UserEarnedReward").getInt("amount"))
    }

    @Test
    fun rewardedAdLoadsShowsOnceAndRewards() {
        assertEquals(
            listOf("admob:rewardedAdLoaded"),
            post(adMob::postMessage, """{"action":"loadRewardedAd","userId":"u1","adUnitId":"$unitId"}""")
        )
        assertRewardShown("rewardedAd")
        assertEquals(listOf("admob:rewardedAdNotReady"), post(adMob::postMessage, """{"action":"showRewardedAd"}"""))
    }

    @Test
    fun rewardedInterstitialFallsBackToTheDefaultUnitWhichTheStandInRefuses() {
        assertEquals(
            listOf("admob:rewardedInterstitialAdFailedToLoad"),
            post(adMob::postMessage, """{"action":"loadRewardedInterstitialAd","userId":"u1"}""")
        )
        assertTrue(detail("admob:rewardedInterstitialAdFailedToLoad").getString("error").contains("XXXX"))
        assertEquals(
            listOf("admob:rewardedInterstitialAdLoaded"),
            post(adMob::postMessage, """{"action":"loadRewardedInterstitialAd","userId":"u1","adUnitId":"$unitId"}""")
        )
        assertRewardShown("rewardedInterstitialAd")
    }

    @Test
    fun interstitialLoadsAndShows() {
        assertEquals(
            listOf("admob:interstitialAdLoaded"),
            post(adMob::postMessage, """{"action":"loadInterstitialAd","adUnitId":"$unitId"}""")
        )
        assertEquals(
            listOf("admob:interstitialAdImpression", "admob:interstitialAdClosed"),
            post(adMob::postMessage, """{"action":"showInterstitialAd"}""")
        )
    }

    @Test
    fun adMobMessageRules() {
        assertEquals(emptyList<String>(), post(adMob::postMessage, """{"action":"loadRewardedAd","userId":"u1"}"""))
        assertEquals(emptyList<String>(), post(adMob::postMessage, """{"action":"loadInterstitialAd"}"""))
        assertEquals(emptyList<String>(), post(adMob::postMessage, "{not json"))
        assertEquals(
            listOf("admob:rewardedAdFailedToLoad"),
            post(adMob::postMessage, """{"action":"loadRewardedAd","userId":"","adUnitId":"$unitId"}""")
        )
        assertEquals(listOf("admob:interstitialAdNotReady"), post(adMob::postMessage, """{"action":"showInterstitialAd"}"""))
    }

    @Test
    fun adPopcornUserRewardInfoAndOfferwall() {
        AdpopcornExtension.offerRewards += listOf(1000, 250)
        assertEquals(listOf("rewardInfoReceived"), post(adPopcorn::postMessage, """{"action":"getRewardInfo"}"""))
        assertTrue(webView.scripts.single().first.contains("""{"success":false,"point":0,"totalCount":0}"""))

        assertEquals(listOf("adpopcorn:userIdSet"), post(adPopcorn::postMessage, """{"action":"setUserId","userId":"u1"}"""))
        post(adPopcorn::postMessage, """{"action":"getRewardInfo"}""")
        assertTrue(webView.scripts.single().first.contains("""{"success":true,"point":1250,"totalCount":2}"""))

        post(adPopcorn::postMessage, """{"action":"openOfferwall"}""")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}

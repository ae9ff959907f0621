/*
 * Connects a web page in a WebView to the Google Mobile Ads SDK for rewarded, rewarded
 * interstitial and interstitial ads. The page sends JSON commands to postMessage, which reads the
 * action and moves the work onto the main thread. There, each load method fetches an ad and stores
 * it in its own field, and each show method displays whatever that field holds. Every outcome goes
 * back to the page through sendEvent, as a window CustomEvent named "admob:..." and as a call to
 * window.AdMobRewardCallback when the page defines it. A show works only after a load has
 * succeeded, and only until the dismiss or failed-to-show callback empties the field again.
 */
package com.wellefen.pocapan.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.wellefen.pocapan.debug.Logger
import org.json.JSONObject

/**
 * The context is used to load ads, and to show them when it is an Activity. The webView receives
 * every event script that sendEvent builds.
 */
class AdMobMessageHandler(
    private val context: Context,
    private val webView: WebView
) {
    /**
     * Holds the last rewarded ad that loaded successfully. Null means no ad is ready, so
     * showRewardedAd sends admob:rewardedAdNotReady. A later successful load replaces it.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Same role as rewardedAd, for the rewarded interstitial flow.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Same role as rewardedAd, for the interstitial flow. No user id or verification options are
     * attached to it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Bound to the main looper. postMessage and sendEvent post through it, so SDK calls and
     * evaluateJavascript run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the loadRewardedInterstitialAd action falls back to this when the message has no
     * adUnitId. The other two load actions log and stop instead.
     */
    private val DEFAULT_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    init {
        Logger.debug("AdMobMessageHandler initialized")
    }

    /**
     * Page JavaScript calls this, and the WebView runs JavascriptInterface methods off the main
     * thread. For example, {"action":"loadRewardedAd","userId":"u1","adUnitId":"a1"} leads to
     * loadRewardedAd("u1", "a1") on the main thread. Invalid JSON makes the JSONObject constructor
     * throw; that is only logged and printed, so the page gets no event. The try covers parsing
     * and posting, not the posted block, which runs later.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        Logger.debug("AdMobMessageHandler: Received message: $message")
        try {
            val json = JSONObject(message)
            // optString returns "" for a missing key, so a message without an action reaches the
            // else branch and is only logged.
            val action = json.optString("action")
            Logger.debug("AdMobMessageHandler: Parsed action='$action'")

            mainHandler.post {
                when (action) {
                    "loadRewardedAd" -> {
                        // A missing userId becomes "" and is rejected inside loadRewardedAd with a
                        // failed-to-load event. A missing adUnitId is caught here instead and only
                        // logged, so the page hears nothing back.
                        val userId = json.optString("userId")
                        val adUnitId = json.optString("adUnitId")
                        Logger.debug("AdMobMessageHandler: loadRewardedAd called - userId='$userId', adUnitId='$adUnitId'")
                        if (adUnitId.isNotEmpty()) {
                            loadRewardedAd(userId, adUnitId)
                        } else {
                            Logger.debug("AdMob: adUnitId missing for Rewarded Ad")
                        }
                    }
                    "loadRewardedInterstitialAd" -> {
                        // userId is not checked here. An empty value is rejected inside
                        // loadRewardedInterstitialAd with
                        // admob:rewardedInterstitialAdFailedToLoad.
                        val userId = json.optString("userId")
                        val adUnitId = json.optString("adUnitId")
                        // adUnitIdが空の場合は固定値をフォールバックとして使用
                        val finalAdUnitId = if (adUnitId.isNotEmpty()) adUnitId else DEFAULT_AD_UNIT_ID
                        Logger.debug("AdMobMessageHandler: loadRewardedInterstitialAd called - userId='$userId', adUnitId='$finalAdUnitId'")
                        loadRewardedInterstitialAd(userId, finalAdUnitId)
                    }
                    "showRewardedAd" -> {
                        Logger.debug("AdMobMessageHandler: showRewardedAd called")
                        showRewardedAd()
                    }
                    "showRewardedInterstitialAd" -> {
                        Logger.debug("AdMobMessageHandler: showRewardedInterstitialAd called")
                        showRewardedInterstitialAd()
                    }
                    "loadInterstitialAd" -> {
                        // The interstitial flow needs no userId; any userId in the message is
                        // ignored.
                        val adUnitId = json.optString("adUnitId")
                        Logger.debug("AdMobMessageHandler: loadInterstitialAd called - adUnitId='$adUnitId'")
                        if (adUnitId.isNotEmpty()) {
                            loadInterstitialAd(adUnitId)
                        } else {
                            Logger.debug("AdMob: adUnitId missing for Interstitial Ad")
                        }
                    }
                    "showInterstitialAd" -> {
                        Logger.debug("AdMobMessageHandler: showInterstitialAd called")
                        showInterstitialAd()
                    }
                    else -> {
                        Logger.debug("AdMobMessageHandler: Unknown action='$action'")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.debug("AdMobMessageHandler Error: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * An empty userId produces a failed-to-load event without contacting the SDK. Otherwise the
     * load runs asynchronously and its result arrives in one of the two callbacks below.
     */
    private fun loadRewardedInterstitialAd(userId: String, adUnitId: String) {
        if (userId.isEmpty()) {
            sendEvent("admob:rewardedInterstitialAdFailedToLoad", JSONObject().put("error", "userId is missing"))
            return
        }
        val adRequest = AdRequest.Builder().build()
        
        Logger.debug("AdMob: Loading Rewarded Interstitial Ad with Unit ID: $adUnitId for User: $userId")
        // Every call starts a new load. If two loads overlap, the one that finishes last ends up
        // in the field.
        RewardedInterstitialAd.load(context, adUnitId, adRequest, object : RewardedInterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Logger.debug("AdMob: Rewarded Interstitial Ad failed to load: ${adError.message}")
                // A failed load also discards any ad loaded earlier, so a later show reports
                // not-ready instead of showing an older ad.
                rewardedInterstitialAd = null
                sendEvent("admob:rewardedInterstitialAdFailedToLoad", JSONObject().put("error", adError.message))
            }

            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                Logger.debug("AdMob: Rewarded Interstitial Ad was loaded.")
                rewardedInterstitialAd = ad
                
                // The same userId goes into both the custom data and the user id of server-side
                // verification. This is set before the loaded event is sent, so any show the page
                // triggers in response already carries it.
                val options = ServerSideVerificationOptions.Builder()
                    .setCustomData(userId)
                    .setUserId(userId)
                    .build()
                rewardedInterstitialAd?.setServerSideVerificationOptions(options)
                
                // Attached before the loaded event goes out, so clicks, impressions, closes and
                // show failures of that ad all reach the page.
                rewardedInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Logger.debug("AdMob: Rewarded Interstitial Ad was clicked.")
                        sendEvent("admob:rewardedInterstitialAdClicked")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Logger.debug("AdMob: Rewarded Interstitial Ad dismissed fullscreen content.")
                        // The reference is cleared once the ad closes or fails to show, so each
                        // loaded ad is shown at most once and the page must load again before the
                        // next show. A newer ad loaded while this one was showing is kept.
                        if (rewardedInterstitialAd === ad) rewardedInterstitialAd = null
                        sendEvent("admob:rewardedInterstitialAdClosed")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Logger.debug("AdMob: Rewarded Interstitial Ad failed to show fullscreen content.")
                        // Failing to show clears the field, so the page must load again before
                        // retrying.
                        rewardedInterstitialAd = null
                        sendEvent("admob:rewardedInterstitialAdFailedToShow", JSONObject().put("error", adError.message))
                    }

                    override fun onAdImpression() {
                        Logger.debug("AdMob: Rewarded Interstitial Ad recorded an impression.")
                        sendEvent("admob:rewardedInterstitialAdImpression")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Logger.debug("AdMob: Rewarded Interstitial Ad showed fullscreen content.")
                    }
                }
                sendEvent("admob:rewardedInterstitialAdLoaded")
            }
        })
    }

    /**
     * Shows only if an ad is stored and the context is an Activity, which show requires. In the
     * non-Activity case the ad stays in the field, so a later show from an Activity-backed handler
     * could still use it.
     */
    private fun showRewardedInterstitialAd() {
        if (rewardedInterstitialAd != null) {
            if (context is Activity) {
                // The reward listener runs only when the user earns the reward. It sends its own
                // event, separate from the close event sent by the content callback.
                rewardedInterstitialAd?.show(context, OnUserEarnedRewardListener { rewardItem ->
                    val amount = rewardItem.amount
                    val type = rewardItem.type
                    Logger.debug("AdMob: User earned the reward from Rewarded Interstitial Ad. Amount: $amount, Type: $type")
                    
                    // For example, amount 10 and type "coins" give the detail
                    // {"type":"coins","amount":10}.
                    val rewardData = JSONObject()
                    rewardData.put("type", type)
                    rewardData.put("amount", amount)
                    sendEvent("admob:rewardedInterstitialAdUserEarnedReward", rewardData)
                })
            } else {
                 Logger.debug("AdMob: Context is not an Activity")
                 sendEvent("admob:rewardedInterstitialAdFailedToShow", JSONObject().put("error", "Context is not an Activity"))
            }
        } else {
            Logger.debug("AdMob: The rewarded interstitial ad wasn't ready yet.")
            sendEvent("admob:rewardedInterstitialAdNotReady")
        }
    }

    /**
     * Mirrors loadRewardedInterstitialAd: it rejects an empty userId, sets the same verification
     * options, and fills rewardedAd with admob:rewardedAd* events.
     */
    private fun loadRewardedAd(userId: String, adUnitId: String) {
        if (userId.isEmpty()) {
            sendEvent("admob:rewardedAdFailedToLoad", JSONObject().put("error", "userId is missing"))
            return
        }
        val adRequest = AdRequest.Builder().build()

        Logger.debug("AdMob: Loading Rewarded Ad with Unit ID: $adUnitId for User: $userId")
        RewardedAd.load(context, adUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Logger.debug("AdMob: Rewarded Ad failed to load: ${adError.message}")
                rewardedAd = null
                sendEvent("admob:rewardedAdFailedToLoad", JSONObject().put("error", adError.message))
            }

            override fun onAdLoaded(ad: RewardedAd) {
                Logger.debug("AdMob: Rewarded Ad loaded.")
                rewardedAd = ad
                
                val options = ServerSideVerificationOptions.Builder()
                    .setCustomData(userId)
                    .setUserId(userId)
                    .build()
                rewardedAd?.setServerSideVerificationOptions(options)
                
                rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Logger.debug("AdMob: Rewarded Ad clicked.")
                        sendEvent("admob:rewardedAdClicked")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Logger.debug("AdMob: Rewarded Ad dismissed.")
                        // The identity check keeps a newer ad that finished loading while this one
                        // was on screen.
                        if (rewardedAd === ad) rewardedAd = null
                        sendEvent("admob:rewardedAdClosed")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Logger.debug("AdMob: Rewarded Ad failed to show.")
                        // Clears the field whichever ad is stored, so a retry needs a fresh load.
                        rewardedAd = null
                        sendEvent("admob:rewardedAdFailedToShow", JSONObject().put("error", adError.message))
                    }

                    override fun onAdImpression() {
                        Logger.debug("AdMob: Rewarded Ad impression.")
                        sendEvent("admob:rewardedAdImpression")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Logger.debug("AdMob: Rewarded Ad showed.")
                    }
                }
                sendEvent("admob:rewardedAdLoaded")
            }
        })
    }

    /**
     * Same checks and event pattern as showRewardedInterstitialAd, using the rewardedAd field and
     * admob:rewardedAd* event names.
     */
    private fun showRewardedAd() {
        if (rewardedAd != null) {
             if (context is Activity) {
                rewardedAd?.show(context, OnUserEarnedRewardListener { rewardItem ->
                    val amount = rewardItem.amount
                    val type = rewardItem.type
                    Logger.debug("AdMob: User earned the reward from Rewarded Ad. Amount: $amount, Type: $type")
                    
                    val rewardData = JSONObject()
                    rewardData.put("type", type)
                    rewardData.put("amount", amount)
                    sendEvent("admob:rewardedAdUserEarnedReward", rewardData)
                })
             } else {
                 Logger.debug("AdMob: Context is not an Activity")
                 sendEvent("admob:rewardedAdFailedToShow", JSONObject().put("error", "Context is not an Activity"))
             }
        } else {
            Logger.debug("AdMob: Rewarded Ad not ready.")
            sendEvent("admob:rewardedAdNotReady")
        }
    }

    /**
     * Unlike the rewarded loaders, this one has no userId check and sets no server-side
     * verification options.
     */
    private fun loadInterstitialAd(adUnitId: String) {
        val adRequest = AdRequest.Builder().build()
        
        Logger.debug("AdMob: Loading Interstitial Ad with Unit ID: $adUnitId")
        InterstitialAd.load(context, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Logger.debug("AdMob: Interstitial Ad failed to load: ${adError.message}")
                interstitialAd = null
                sendEvent("admob:interstitialAdFailedToLoad", JSONObject().put("error", adError.message))
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Logger.debug("AdMob: Interstitial Ad loaded.")
                interstitialAd = ad
                interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Logger.debug("AdMob: Interstitial Ad clicked.")
                        sendEvent("admob:interstitialAdClicked")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Logger.debug("AdMob: Interstitial Ad dismissed.")
                        // The identity check keeps a newer interstitial that loaded during
                        // display.
                        if (interstitialAd === ad) interstitialAd = null
                        sendEvent("admob:interstitialAdClosed")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Logger.debug("AdMob: Interstitial Ad failed to show.")
                        // Clears the field whichever ad is stored, so a retry needs a fresh load.
                        interstitialAd = null
                        sendEvent("admob:interstitialAdFailedToShow", JSONObject().put("error", adError.message))
                    }

                    override fun onAdImpression() {
                        Logger.debug("AdMob: Interstitial Ad impression.")
                        sendEvent("admob:interstitialAdImpression")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Logger.debug("AdMob: Interstitial Ad showed.")
                    }
                }
                sendEvent("admob:interstitialAdLoaded")
            }
        })
    }

    /**
     * No reward listener is passed. After show, the page learns what happened only through the
     * content callback set in loadInterstitialAd.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            if (context is Activity) {
                interstitialAd?.show(context)
            } else {
                 Logger.debug("AdMob: Context is not an Activity")
                 sendEvent("admob:interstitialAdFailedToShow", JSONObject().put("error", "Context is not an Activity"))
            }
        } else {
            Logger.debug("AdMob: Interstitial Ad not ready.")
            sendEvent("admob:interstitialAdNotReady")
        }
    }

    /**
     * Inserts eventName into single-quoted JavaScript string literals and the JSON text in place
     * of an object literal, so the page receives a real object and not a string. For example,
     * sendEvent("admob:rewardedAdNotReady") dispatches that event with detail {} and calls
     * AdMobRewardCallback('admob:rewardedAdNotReady', {}) if it exists.
     */
    private fun sendEvent(eventName: String, data: JSONObject? = null) {
        // Null data becomes "{}", so listeners always receive an object in detail.
        val jsonData = data?.toString() ?: "{}"
        val js = """
            (function() {
                var event = new CustomEvent('$eventName', { detail: $jsonData });
                window.dispatchEvent(event);
                if (window.AdMobRewardCallback) {
                    window.AdMobRewardCallback('$eventName', $jsonData);
                }
            })();
        """.trimIndent()
        // Posting keeps evaluateJavascript on the main looper even when sendEvent is called from
        // an SDK callback. Because it is posted rather than run directly, the script runs only
        // after the currently running main-thread work has finished.
        mainHandler.post {
            webView.evaluateJavascript(js, null)
        }
    }
}

/*
 * Receives JSON messages from the page through postMessage on the AdPopcorn bridge, reads their
 * action, and runs it on the main thread. Actions set the SDK bridge's user ID, open the offerwall
 * or fetch total reward info. Results go back to the page as evaluated scripts that call
 * window.AdPopcornRewardCallback; the user-ID case also dispatches a CustomEvent. The SDK bridge
 * is created once in init, and if construction throws it stays null and the actions that use it do
 * nothing.
 */
package com.wellefen.pocapan.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.igaworks.adpopcorn.AdpopcornExtension
import com.igaworks.adpopcorn.hybrid.AdPopcornRewardJsBridge
import com.igaworks.adpopcorn.interfaces.IAPRewardInfoCallbackListener
import com.wellefen.pocapan.debug.Logger
import org.json.JSONObject

/**
 * AdPopcorn JavaScript Message Handler
 * WebView에서 JavaScript로 받은 메시지를 처리하고 응답
 */
class AdPopcornMessageHandler(
    private val context: Context,
    private val webView: WebView
) {

    /**
     * JavascriptInterface methods run on a WebView background thread, so action handling and every
     * evaluateJavascript call are posted to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // AdPopcorn SDK Bridge for WebView interactions
    private var bridge: AdPopcornRewardJsBridge? = null

    /**
     * A failed construction is only logged, so the handler still exists and getRewardInfo still
     * works without the bridge.
     */
    init {
        try {
            bridge = AdPopcornRewardJsBridge(context, webView)
            Logger.debug("AdPopcorn: Bridge initialized")
        } catch (e: Exception) {
            Logger.debug("AdPopcorn: Failed to initialize bridge: ${e.message}")
        }
    }

    /**
     * JavaScript에서 postMessage로 호출하는 메서드
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        Logger.debug("AdPopcornMessageHandler: $message")

        try {
            // Invalid JSON throws here and is caught below, so the message is ignored; a missing
            // action reads as "" and matches no branch.
            val json = JSONObject(message)
            val action = json.optString("action")

            // Parsing happens on the calling thread and only the dispatch is posted, so parse
            // errors never reach the main thread.
            mainHandler.post {
                when (action) {
                    "setUserId" -> {
                        val userId = json.optString("userId")
                        // An empty or missing userId is ignored and no event is sent.
                        if (userId.isNotEmpty()) {
                            Logger.debug("AdPopcorn: Setting User ID: $userId")
                            bridge?.setUserId(userId)
                            // The page receives both a CustomEvent named adpopcorn:userIdSet and
                            // the callback event userIdSet, each with {"userId": ...}.
                            sendEvent("adpopcorn:userIdSet", "userIdSet",
                                JSONObject().put("userId", userId))
                        }
                    }

                    "getRewardInfo" -> {
                        Logger.debug("AdPopcorn: getRewardInfo requested (Native)")
                        getRewardInfoNative()
                    }

                    "openOfferwall" -> {
                        Logger.debug("AdPopcorn: Opening offerwall")
                        bridge?.openOfferwall()
                    }

                    "closeOfferwall" -> {
                        Logger.debug("AdPopcorn: closeOfferwall requested but not implemented")
                    }
                }
            }

        } catch (e: Exception) {
            Logger.debug("AdPopcornMessageHandler Error: ${e.message}")
        }
    }

    private fun getRewardInfoNative() {
        try {
            // The callback thread isn't fixed here, so each reply script is posted to the main
            // looper.
            AdpopcornExtension.getOfferwallTotalRewardInfo(context, object : IAPRewardInfoCallbackListener {
                override fun OnEarnableTotalRewardInfo(isSuccess: Boolean, totalFetchedRewardCount: Int, totalEarnableRewardString: String?) {
                    Logger.debug("AdPopcorn: OnEarnableTotalRewardInfo - Success: $isSuccess, Count: $totalFetchedRewardCount, RewardStr: $totalEarnableRewardString")

                    if (isSuccess) {
                        // Parse reward string to number (remove commas if needed)
                        val rewardAmount = try {
                            // For example, "1,250" becomes 1250; null gives 0; non-numeric text or
                            // a value outside Int range throws and gives 0.
                            totalEarnableRewardString?.replace(",", "")?.toInt() ?: 0
                        } catch (e: Exception) {
                            0
                        }

                        // Create reward info JSON to send back
                        val rewardInfo = JSONObject().apply {
                            put("success", true)
                            put("point", rewardAmount)
                            put("totalCount", totalFetchedRewardCount)
                        }

                        // Send data to Web via window.AdPopcornRewardCallback
                        val script = """
                            (function() {
                                if (window.AdPopcornRewardCallback) {
                                    window.AdPopcornRewardCallback('rewardInfoReceived', $rewardInfo);
                                }
                            })();
                        """.trimIndent()

                        mainHandler.post {
                            webView.evaluateJavascript(script, null)
                        }
                    } else {
                        Logger.debug("AdPopcorn: Failed to get reward info")
                        // Send failure info
                        val rewardInfo = JSONObject().apply {
                            put("success", false)
                            put("point", 0)
                            put("totalCount", 0)
                        }

                        val script = """
                            (function() {
                                if (window.AdPopcornRewardCallback) {
                                    window.AdPopcornRewardCallback('rewardInfoReceived', $rewardInfo);
                                }
                            })();
                        """.trimIndent()

                         mainHandler.post {
                            webView.evaluateJavascript(script, null)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Logger.debug("AdPopcorn: Error calling getOfferwallTotalRewardInfo: ${e.message}")
        }
    }

    /**
     * JavaScript 콜백/이벤트 전송
     */
    private fun sendEvent(eventName: String, callbackEvent: String, data: JSONObject? = null) {
        // With no data, the event detail is an empty object literal.
        val detail = data?.toString() ?: "{}"

        // 1) CustomEvent, 2) AdPopcornRewardCallback
        val eventJs = """
            (function() {
                var event = new CustomEvent('$eventName', { detail: $detail });
                window.dispatchEvent(event);

                if (window.AdPopcornRewardCallback) {
                    window.AdPopcornRewardCallback('$callbackEvent', $detail);
                }
            })();
        """.trimIndent()

        mainHandler.post {
            webView.evaluateJavascript(eventJs, null)
        }
    }
}

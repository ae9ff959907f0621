/*
 * Stand-in for the Google Mobile Ads SDK's interstitial ads; see StandInFullScreenAd.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StandInFullScreenAd

/**
 * Loads interstitial ads, ignoring context and request; show displays nothing, only firing
 * callbacks, unlike the SDK.
 */
abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor() : StandInFullScreenAd() {
    fun show(activity: Activity) = present(null)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) =
            StandInFullScreenAd.load(adUnitId, callback) { InterstitialAd() }
    }
}

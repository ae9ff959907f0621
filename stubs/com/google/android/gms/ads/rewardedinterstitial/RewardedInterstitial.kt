/*
 * Stand-in for the Google Mobile Ads SDK's rewarded interstitial ads; see StandInFullScreenAd and
 * StandInRewardedAd.
 */
package com.google.android.gms.ads.rewardedinterstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StandInFullScreenAd
import com.google.android.gms.ads.rewarded.StandInRewardedAd

/**
 * Loads rewarded interstitial ads, ignoring context and request, where the SDK uses both.
 */
abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()

class RewardedInterstitialAd private constructor() : StandInRewardedAd() {
    companion object {
        @JvmStatic
        fun load(
            context: Context,
            adUnitId: String,
            adRequest: AdRequest,
            callback: RewardedInterstitialAdLoadCallback
        ) = StandInFullScreenAd.load(adUnitId, callback) { RewardedInterstitialAd() }
    }
}

/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ads; see StandInFullScreenAd.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInFullScreenAd

class RewardItem(val amount: Int, val type: String)

class ServerSideVerificationOptions private constructor(val userId: String?, val customData: String?) {
    class Builder {
        private var userId: String? = null
        private var customData: String? = null

        fun setUserId(userId: String) = apply { this.userId = userId }
        fun setCustomData(customData: String) = apply { this.customData = customData }
        fun build() = ServerSideVerificationOptions(userId, customData)
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

/**
 * What the stand-in's rewarded ad kinds share.
 */
abstract class StandInRewardedAd : StandInFullScreenAd() {
    /** Sent with the reward to the app's server by the real SDK; the stand-in only keeps it. */
    var verificationOptions: ServerSideVerificationOptions? = null
        private set

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        verificationOptions = options
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)
}

class RewardedAd private constructor() : StandInRewardedAd() {
    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: RewardedAdLoadCallback) =
            StandInFullScreenAd.load(adUnitId, callback) { RewardedAd() }
    }
}

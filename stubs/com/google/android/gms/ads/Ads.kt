/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: only the members the app calls,
 * no network. A load answers later on the main looper: an ad for a well-formed ad unit id
 * (ca-app-pub-<digits>/<digits>), a LoadAdError for any other. Showing an ad reports it shown and
 * an impression, gives a rewarded ad its reward, then reports it dismissed.
 */
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.rewarded.RewardItem

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/**
 * What the stand-in's full-screen ad kinds share: loading by ad unit id and showing.
 */
abstract class StandInFullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(rewardListener: OnUserEarnedRewardListener?) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        rewardListener?.onUserEarnedReward(RewardItem(REWARD_AMOUNT, REWARD_TYPE))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        const val REWARD_AMOUNT = 10
        const val REWARD_TYPE = "coins"
        private const val ERROR_CODE_NO_FILL = 3
        private val AD_UNIT_ID = Regex("ca-app-pub-\\d+/\\d+")

        internal fun <AdT> load(adUnitId: String, callback: AdLoadCallback<AdT>, ad: () -> AdT) {
            Handler(Looper.getMainLooper()).post {
                if (AD_UNIT_ID.matches(adUnitId)) {
                    callback.onAdLoaded(ad())
                } else {
                    callback.onAdFailedToLoad(
                        LoadAdError(ERROR_CODE_NO_FILL, "No ad for ad unit id $adUnitId", "com.google.android.gms.ads")
                    )
                }
            }
        }
    }
}

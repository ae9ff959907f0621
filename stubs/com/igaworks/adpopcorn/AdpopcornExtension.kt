/*
 * Stand-in for the AdPopcorn offerwall SDK, an ad service that can't be had here: only the members
 * the app calls, no network. It holds no offers unless a test or a run adds their rewards to
 * offerRewards.
 */
package com.igaworks.adpopcorn

import android.content.Context
import com.igaworks.adpopcorn.interfaces.IAPRewardInfoCallbackListener
import java.util.Locale

object AdpopcornExtension {
    /** The reward of each offer on the stand-in's offerwall. */
    val offerRewards = mutableListOf<Int>()

    /** The user id last set through AdPopcornRewardJsBridge; null until one is. */
    var userId: String? = null
        internal set

    /**
     * Fails while no user id is set; else gives the number of offers and their total reward as
     * text with thousands separators.
     */
    @JvmStatic
    fun getOfferwallTotalRewardInfo(context: Context, listener: IAPRewardInfoCallbackListener) {
        if (userId == null) {
            listener.OnEarnableTotalRewardInfo(false, 0, null)
        } else {
            listener.OnEarnableTotalRewardInfo(true, offerRewards.size, String.format(Locale.US, "%,d", offerRewards.sum()))
        }
    }
}

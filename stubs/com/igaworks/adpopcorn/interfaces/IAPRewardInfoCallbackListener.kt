/*
 * Stand-in for the AdPopcorn SDK's reward info listener; see AdpopcornExtension.
 */
package com.igaworks.adpopcorn.interfaces

interface IAPRewardInfoCallbackListener {
    fun OnEarnableTotalRewardInfo(isSuccess: Boolean, totalFetchedRewardCount: Int, totalEarnableRewardString: String?)
}

/*
 * Stand-in for the AdPopcorn SDK's WebView bridge; see AdpopcornExtension. Its offerwall is a
 * plain dialog naming the user and the offers held.
 */
package com.igaworks.adpopcorn.hybrid

import android.app.AlertDialog
import android.content.Context
import android.webkit.WebView
import com.igaworks.adpopcorn.AdpopcornExtension

class AdPopcornRewardJsBridge(private val context: Context, webView: WebView) {
    fun setUserId(userId: String) {
        AdpopcornExtension.userId = userId
    }

    fun openOfferwall() {
        AlertDialog.Builder(context)
            .setTitle("Offerwall: ${AdpopcornExtension.userId}")
            .setMessage("${AdpopcornExtension.offerRewards.size} offers, ${AdpopcornExtension.offerRewards.sum()} points")
            .show()
    }
}

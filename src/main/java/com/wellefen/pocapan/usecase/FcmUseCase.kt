/*
 * Registers and unregisters a device push token with a server, using an auth token read first from
 * preferences and otherwise from the WebView's storage. Registration first asks the
 * DeviceRepository whether this push token counts as already sent and stops if so. Both
 * registration and deletion then pick the auth token source and hand off to the repository.
 * Results arrive later through the onSuccess and onFailure callbacks rather than as return values.
 * retryFcmToken only clears the repository's sent state, so a later processFcmToken call with the
 * same push token is no longer skipped.
 */
package com.wellefen.pocapan.usecase

import android.content.Context
import android.webkit.WebView

import com.wellefen.pocapan.debug.Logger
import com.wellefen.pocapan.repository.DeviceRepository
import com.wellefen.pocapan.util.PreferencesUtil
import com.wellefen.pocapan.util.TokenUtil
import com.wellefen.pocapan.util.WebViewUtil

/**
 * UseCaseï¼šFCM ãƒˆãƒ¼ã‚¯ãƒ³ã®å–å¾—ãƒ»é€ä¿¡ãƒ»å‰Šé™¤æ™‚ã®ãƒ“ã‚¸ãƒã‚¹ãƒ­ã‚¸ãƒƒã‚¯ã‚’è‚©ä»£ã‚ã‚Šã™ã‚‹ã‚¯ãƒ©ã‚¹
 */
class FcmUseCase(
    private val context: Context,
) {
    /**
     * One repository per use case, built from the same context; both the sent-token check in
     * processFcmToken and the clearing in retryFcmToken go through this instance.
     */
    private val deviceRepository = DeviceRepository(context)

    /**
     * FCM ãƒˆãƒ¼ã‚¯ãƒ³ã®å‡¦ç†ï¼ˆæ–°è¦å–å¾—æ™‚ï¼‰
     * - é‡è¤‡ãƒã‚§ãƒƒã‚¯ â†’ èªè¨¼ãƒˆãƒ¼ã‚¯ãƒ³ã®æœ‰ç„¡ç¢ºèª â†’é€ä¿¡ or WebViewã‹ã‚‰å–å¾—ã—ã¦é€ä¿¡
     */
    fun processFcmToken(
        pushToken: String,
        webView: WebView,
        onSuccess: () -> Unit = {},
        onFailure: (String) -> Unit = {},
    ) {
        Logger.debug("processFcmToken - pushToken: $pushToken")

        // é‡è¤‡ãƒã‚§ãƒƒã‚¯ï¼šåŒã˜ãƒˆãƒ¼ã‚¯ãƒ³ãŒæ—¢ã«é€ä¿¡æ¸ˆã¿ã®å ´åˆã¯ã‚¹ã‚­ãƒƒãƒ—
        if (deviceRepository.isTokenAlreadySent(pushToken)) {
            Logger.debug("processFcmToken - Same token already sent, skipping: $pushToken")
            // On this early return neither onSuccess nor onFailure is called, so a caller waiting
            // on a callback gets none for a duplicate token.
            return
        }

        Logger.debug("processFcmToken - New token detected, processing...")

        val authToken = PreferencesUtil.getAuthToken(context)
        // The non-null assertion below relies on isValidToken returning true only for a non-null
        // value.
        if (TokenUtil.isValidToken(authToken)) {
            // èªè¨¼ãƒˆãƒ¼ã‚¯ãƒ³ã‚ã‚Šâ†’ã‚µãƒ¼ãƒãƒ¼ã«é€ä¿¡
            sendTokenToServer(authToken!!, pushToken, onSuccess, onFailure)
        } else {
            // èªè¨¼ãƒˆãƒ¼ã‚¯ãƒ³ãªã— â†’ WebViewã‹ã‚‰å–å¾—ã—ã¦é€ä¿¡
            retrieveTokenFromWebView(webView, pushToken, onSuccess, onFailure)
        }
    }

    /**
     * FCM ãƒˆãƒ¼ã‚¯ãƒ³ã®å‰Šé™¤
     * - èªè¨¼ãƒˆãƒ¼ã‚¯ãƒ³ã®æœ‰ç„¡ç¢ºèª â†’å‰Šé™¤ or WebViewã‹ã‚‰å–å¾—ã—ã¦å‰Šé™¤
     */
    fun deleteFcmToken(
        pushToken: String,
        webView: WebView,
        onSuccess: () -> Unit = {},
        onFailure: (String) -> Unit = {},
    ) {
        Logger.debug("deleteFcmToken - pushToken: $pushToken")

        val authToken = PreferencesUtil.getAuthToken(context)
        if (TokenUtil.isValidToken(authToken)) {
            // Unlike processFcmToken, deletion has no duplicate check, so every call reaches the
            // server or the WebView lookup.
            deleteTokenFromServer(authToken!!, pushToken, onSuccess, onFailure)
        } else {
            // WebViewã‹ã‚‰å–å¾—ã—ã¦å‰Šé™¤
            retrieveTokenForDeletion(webView, pushToken, onSuccess, onFailure)
        }
    }

    // WebViewã‹ã‚‰ localStorageã‚’èª­ã¿å–ã£ã¦èªè¨¼ãƒˆãƒ¼ã‚¯ãƒ³ã‚’å–å¾—
    private fun retrieveTokenFromWebView(
        webView: WebView,
        pushToken: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        Logger.debug("retrieveTokenFromWebView - Attempting to retrieve token from WebView")
        // The lambda runs after the WebView read completes, so this method returns before any send
        // happens; the tag string differs from the deletion path's tag.
        WebViewUtil.readTokenFromWebView(webView, "FcmUseCase") { token ->
            val cleanToken = TokenUtil.cleanTokenResult(token)
            // The raw WebView result is cleaned before it is validated, so the same validity rule
            // applies here as to the stored auth token.
            if (TokenUtil.isValidToken(cleanToken)) {
                Logger.debug("retrieveTokenFromWebView - Retrieved valid token from WebView")
                sendTokenToServer(cleanToken!!, pushToken, onSuccess, onFailure)
            } else {
                Logger.debug("retrieveTokenFromWebView - No valid token found in WebView localStorage")
                // The repository is never called on this branch; onFailure is the only outcome.
                onFailure("No valid token found in WebView localStorage")
            }
        }
    }

    // WebViewã‹ã‚‰ localStorageã‚’èª­ã¿å–ã£ã¦èªè¨¼ãƒˆãƒ¼ã‚¯ãƒ³ã‚’å–å¾—ï¼ˆå‰Šé™¤æ™‚ï¼‰
    private fun retrieveTokenForDeletion(
        webView: WebView,
        pushToken: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        Logger.debug("retrieveTokenForDeletion - Attempting to retrieve token from WebView for deletion")
        // Same WebView read as retrieveTokenFromWebView, but a valid token leads to deletion
        // instead of sending.
        WebViewUtil.readTokenFromWebView(webView, "FcmUseCase-Delete") { token ->
            val cleanToken = TokenUtil.cleanTokenResult(token)
            if (TokenUtil.isValidToken(cleanToken)) {
                Logger.debug("retrieveTokenForDeletion - Retrieved valid token from WebView")
                deleteTokenFromServer(cleanToken!!, pushToken, onSuccess, onFailure)
            } else {
                Logger.debug("retrieveTokenForDeletion - No valid token found in WebView localStorage for deletion")
                // As in the send path, a missing or invalid WebView token ends here without any
                // server call.
                onFailure("No valid token found in WebView localStorage for deletion")
            }
        }
    }

    // ã‚µãƒ¼ãƒãƒ¼ã«ãƒˆãƒ¼ã‚¯ãƒ³ã‚’é€ä¿¡ã™ã‚‹å…±é€šãƒ¡ã‚½ãƒƒãƒ‰
    private fun sendTokenToServer(
        authToken: String,
        pushToken: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        Logger.debug("sendTokenToServer - Sending token to server")
        // Each callback is wrapped only to log; the repository's error string reaches the caller
        // unchanged.
        deviceRepository.sendFcmTokenToServer(
            authToken,
            pushToken,
            onSuccess = {
                Logger.debug("sendTokenToServer - Token sent successfully")
                onSuccess()
            },
            onFailure = { error ->
                Logger.debug("sendTokenToServer - Failed to send token: $error")
                onFailure(error)
            },
        )
    }

    // ğŸ”¥ ã‚µãƒ¼ãƒãƒ¼ã‹ã‚‰ãƒˆãƒ¼ã‚¯ãƒ³ã‚’å‰Šé™¤ã™ã‚‹å…±é€šãƒ¡ã‚½ãƒƒãƒ‰
    private fun deleteTokenFromServer(
        authToken: String,
        pushToken: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) {
        Logger.debug("deleteTokenFromServer - Deleting token from server")
        // Uses the same callback wrapping as sendTokenToServer, but calls the repository's delete
        // endpoint with the same auth and push token pair.
        deviceRepository.deleteDeviceFromServer(
            authToken,
            pushToken,
            onSuccess = {
                Logger.debug("deleteTokenFromServer - Token deleted successfully")
                onSuccess()
            },
            onFailure = { error ->
                Logger.debug("deleteTokenFromServer - Failed to delete token: $error")
                onFailure(error)
            },
        )
    }

    /**
     * FCMãƒˆãƒ¼ã‚¯ãƒ³ã®æ‰‹å‹•å†é€ä¿¡
     */
    fun retryFcmToken() {
        Logger.debug("retryFcmToken - Manual FCM token retry requested")
        // Nothing is sent here; the caller must call processFcmToken again for the token to be
        // resent.
        deviceRepository.clearSentFcmToken()  // å†é€ä¿¡ã‚’å¯èƒ½ã«ã™ã‚‹
    }

}

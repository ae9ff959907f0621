/*
 * Exposes the methods that JavaScript in a WebView calls on the app: storing preference values,
 * passing blob data to an optional callback, copying text to the clipboard, requesting location
 * permission, and logging. Calls that need the hosting screen check whether the activity is a
 * MainActivity and do nothing otherwise. Three of them (logout, notification permission and
 * history clearing) post their MainActivity call with runOnUiThread, because JavaScript interface
 * methods run on a WebView background thread rather than the main thread.
 */
package com.wellefen.pocapan.web

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.wellefen.pocapan.MainActivity
import com.wellefen.pocapan.debug.Logger
import com.wellefen.pocapan.util.PreferencesUtil

/**
 * Handles methods shared between Android and JavaScript contexts.
 */
class WebAppInterface(
    private val activity: Activity,
    private val sharedPreferences: SharedPreferences,
    private val callback: BlobDataCallback?
) {
    companion object {
        /**
         * Identifies the location permission request made by authGeoLocation when its result comes
         * back to the activity.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1011
    }

    @JavascriptInterface
    fun saveToSharedPreferences(key: String?, value: String?) {
        // The value is masked in the log only when the key is exactly "token"; every other key
        // logs its raw value.
        Logger.debug("saveToSharedPreferences called - key: $key, value: ${if (key == "token") "[TOKEN_VALUE]" else value}")
        // A null or blank key or value returns before anything is written, so this path never
        // stores an empty string.
        if (key.isNullOrBlank() || value.isNullOrBlank()) {
            Logger.debug("saveToSharedPreferences - key or value is null/blank, skipping")
            return
        }

        // Remover comillas que pueden estar envolviendo el valor desde JavaScript
        val cleanedValue = value.removeSurrounding("\"")

        // Stores the value without wrapping quotes: "\"abc\"" is stored as abc. removeSurrounding
        // strips only when both ends carry a quote, so "\"abc" is stored unchanged.
        val success = PreferencesUtil.saveToLocalStorage(activity, key, cleanedValue)
        Logger.debug("saveToSharedPreferences - key: $key, cleanedValue: ${if (key == "token") "[TOKEN_VALUE]" else cleanedValue}, success: $success")

        Log.d("POCAPAN", "saveToSharedPreferences-key: $key, success: $success")
    }

    @JavascriptInterface
    fun onBlobDataReceived(blobData: String?) {
        // Null blob data is dropped, and nothing happens when the interface was built without a
        // callback.
        if (blobData != null) {
            callback?.onBlobDataReceived(blobData)
        }
    }

    @JavascriptInterface
    fun isPocapanAndroidApp(): Boolean {
        Log.d("POCAPAN", "isPocapanAndroidApp")
        // Always returns true, so page scripts can use a successful call to tell they are running
        // inside this app.
        return true
    }

    @JavascriptInterface
    fun writeTextToClipboard(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun authGeoLocation(text: String) {
        // The permission is requested only when it is not already granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    @JavascriptInterface
    fun androidLogcat(log: String) {
        Logger.debug("ReactAndroidLogcat : $log")
    }

    @JavascriptInterface
    fun retryFcmTokenSend() {
        Logger.debug("retryFcmTokenSend - Manual FCM token retry requested from WebView")
        // Llamar al método manual retry en MainActivity si está disponible
        if (activity is MainActivity) {
            // Unlike logout and the other MainActivity calls below, this runs on the JavaScript
            // bridge thread and is not posted to the UI thread.
            activity.manualRetryFcmToken()
        }
    }

    @JavascriptInterface
    fun logout() {
        // Auth data is cleared synchronously before the token deletion is posted, so it is removed
        // even when the host is not a MainActivity.
        Logger.debug("logout - DELETE FCM token and clear preferences")

        // Limpiar todos los datos de autenticación (token y artista)
        PreferencesUtil.clearAuthData(activity)
        Logger.debug("logout - SharedPreferences cleared (token, artist)")

        // Llamar al método de eliminación de FCM token en MainActivity si está disponible
        if (activity is MainActivity) {
            activity.runOnUiThread {
                activity.deleteFcmTokenOnLogout()
            }
        }
    }

    @JavascriptInterface
    fun onUrlChanged(url: String) {
        // No realiza ninguna acción
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        Logger.debug("requestNotificationPermission - Notification permission request from WebView")

        // Llamar al método de solicitud de permisos de notificaciones en MainActivity si está disponible
        if (activity is MainActivity) {
            activity.runOnUiThread {
                activity.askNotificationPermission()
            }
        }
    }

    @JavascriptInterface
    fun clearHistory(redirectUrl: String?) {
        Logger.debug("clearHistory - WebView history clear requested, redirectUrl: $redirectUrl")

        // Limpiar historial de WebView y redirigir si está disponible
        if (activity is MainActivity) {
            activity.runOnUiThread {
                // redirectUrl may be null and is passed on as is.
                activity.clearWebViewHistoryAndRedirect(redirectUrl)
            }
        }
    }
}

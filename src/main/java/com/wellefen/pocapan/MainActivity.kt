/*
 * Hosts the web app in a WebView built in onCreate. The WebView gets three JavaScript bridges,
 * named Android, AdMob and AdPopcorn, plus handlers for page loads, file choosing, geolocation
 * prompts and downloads. After each page load the activity reads local storage, then sends the FCM
 * token, checks the Android interface and dispatches any pending push event. Push data from the
 * launching intent, or from a later one, is stored through PushEventDispatcher and dispatched when
 * a page finishes loading, or at once for onNewIntent. Downloads of blob: URLs are read by page
 * script and returned as data URLs to onBlobDataReceived, which saves images to MediaStore.
 */
package com.wellefen.pocapan

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.wellefen.pocapan.ads.AdMobMessageHandler
import com.wellefen.pocapan.ads.AdPopcornMessageHandler
import com.wellefen.pocapan.debug.Logger
import com.wellefen.pocapan.fcm.PushEventDispatcher
import com.wellefen.pocapan.image.Base64ImageHelper
import com.wellefen.pocapan.usecase.FcmUseCase
import com.wellefen.pocapan.util.WebViewUtil
import com.wellefen.pocapan.web.BlobDataCallback
import com.wellefen.pocapan.web.FileChooserContract
import com.wellefen.pocapan.web.WebAppInterface
import org.json.JSONObject

/**
 * Loaded when the launching intent carries no data URI.
 */
internal val DEFAULT_URL = "https://app.sample-host.example"
const val DEEP_LINK_DEFAULT_ACTION = "DEEP_LINK_ACTIVITY_ACTION"
/**
 * Extra keys read by storePushEvent; an intent counts as a push tap only if it carries the
 * EXTRA_PUSH_DATA bundle.
 */
const val EXTRA_PUSH_TITLE = "push_title"
const val EXTRA_PUSH_BODY = "push_body"
const val EXTRA_PUSH_DATA = "push_data"

/**
 * The main screen: a WebView showing the web app, with the page's native bridges.
 */
class MainActivity : Activity(), BlobDataCallback {
    companion object {
        private const val TAG = "MainActivity"
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1012
        private const val FILE_CHOOSER_REQUEST_CODE = 1013

        /** The WebView of the MainActivity that exists, for push messages; null while none does. */
        @Volatile
        var activeWebView: WebView? = null
            /**
             * Only this class writes it: onCreate sets it, and onDestroy clears it if it still
             * points at this instance's WebView.
             */
            private set

        /** Whether a MainActivity is showing, from onResume to onPause. */
        @Volatile
        var isShowing = false
            private set
    }

    /**
     * Created in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
        private set
    private lateinit var fcmUseCase: FcmUseCase
    private val fileChooserContract = FileChooserContract()
    /**
     * Held from onShowFileChooser until onActivityResult, then cleared so each callback receives
     * exactly one value.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // WebView.clearHistory keeps the current page, so a redirect's history is cleared once it has
    // loaded.
    private var clearHistoryOnPageFinished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        fcmUseCase = FcmUseCase(this)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The bridge name must stay "Android", because createBlobReadScript calls
        // Android.onBlobDataReceived; this activity is passed as the bridge's BlobDataCallback.
        webView.addJavascriptInterface(WebAppInterface(this, getPreferences(MODE_PRIVATE), this), "Android")
        webView.addJavascriptInterface(AdMobMessageHandler(this, webView), "AdMob")
        webView.addJavascriptInterface(AdPopcornMessageHandler(this, webView), "AdPopcorn")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (clearHistoryOnPageFinished) {
                    clearHistoryOnPageFinished = false
                    // Runs on the first load after clearWebViewHistoryAndRedirect, so the pages
                    // before the redirect can't be reached with back.
                    view.clearHistory()
                }
                // The FCM token is sent after the read, so a signed-in page's auth token is used.
                WebViewUtil.readLocalStorageAndSave(view, url, TAG) { sendFcmToken() }
                WebViewUtil.verifyAndroidInterface(view, TAG)
                PushEventDispatcher.dispatchPendingEventIfExists(view)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // The origin gets geolocation only if the app already holds fine location; false
                // means the grant is not retained.
                callback.invoke(origin, hasPermission(Manifest.permission.ACCESS_FINE_LOCATION), false)
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                filePathCallback = callback
                val mimeType = params.acceptTypes.firstOrNull()?.takeIf { it.isNotBlank() } ?: "*/*"
                val allowMultiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                val input = Triple(mimeType, getString(R.string.file_chooser_title), allowMultiple)
                startActivityForResult(fileChooserContract.createIntent(this@MainActivity, input), FILE_CHOOSER_REQUEST_CODE)
                // Returning true tells the WebView the callback will be invoked; onActivityResult
                // does that.
                return true
            }
        }
        webView.setDownloadListener { url, _, _, _, _ ->
            if (url.startsWith("blob:")) {
                // JSONObject.quote turns the URL into an escaped JavaScript string literal.
                webView.evaluateJavascript(createBlobReadScript(url), null)
            } else {
                // Other URLs are passed as plain strings, so onBlobDataReceived saves them only if
                // they are base64 image data URLs; an https URL is skipped.
                onBlobDataReceived(url)
            }
        }
        // Set and the push event stored before loadUrl, so the first onPageFinished can already
        // dispatch it.
        activeWebView = webView
        storePushEvent(intent)
        webView.loadUrl(intent.data?.toString() ?: DEFAULT_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Dispatches only when the new intent brought push data; other intents leave the page
        // alone.
        if (storePushEvent(intent)) {
            PushEventDispatcher.dispatchPendingEventIfExists(webView)
        }
    }

    override fun onResume() {
        super.onResume()
        isShowing = true
    }

    override fun onPause() {
        isShowing = false
        super.onPause()
    }

    override fun onDestroy() {
        // Identity check: a newer MainActivity may have replaced activeWebView already, and it
        // must not be cleared.
        if (activeWebView === webView) {
            activeWebView = null
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Safe-call: if no chooser is pending, the result is dropped.
            filePathCallback?.onReceiveValue(fileChooserContract.parseResult(resultCode, data))
            filePathCallback = null
        }
    }

    /**
     * Saves an image sent as a data URL to the device's pictures; any other payload is skipped.
     */
    override fun onBlobDataReceived(blobData: String) {
        if (Base64ImageHelper.isBase64Image(blobData)) {
            saveImage(blobData)
        } else {
            Logger.debug("onBlobDataReceived - not a base64 image, skipping")
        }
    }

    fun askNotificationPermission() {
        // Below API 33 the notification permission needs no runtime request, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    fun clearWebViewHistoryAndRedirect(redirectUrl: String?) {
        // Null or blank clears the history at once, keeping the current page; otherwise the
        // redirect loads and its history is cleared in onPageFinished.
        if (redirectUrl.isNullOrBlank()) {
            webView.clearHistory()
        } else {
            clearHistoryOnPageFinished = true
            webView.loadUrl(redirectUrl)
        }
    }

    /**
     * Called on a WebView thread, so the work is posted to the UI thread.
     */
    fun manualRetryFcmToken() {
        runOnUiThread {
            // The retry runs before the send so the send follows it on the UI thread.
            fcmUseCase.retryFcmToken()
            sendFcmToken()
        }
    }

    fun deleteFcmTokenOnLogout() {
        // The token is fetched asynchronously; on failure no listener runs and nothing is deleted.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            fcmUseCase.deleteFcmToken(token, webView)
        }
    }

    private fun sendFcmToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            fcmUseCase.processFcmToken(token, webView)
        }
    }

    /**
     * Keeps the push message a notification tap carries, to be dispatched to the page.
     */
    private fun storePushEvent(intent: Intent): Boolean {
        // Returns false when there is no push data bundle, which tells onNewIntent not to
        // dispatch.
        val data = intent.getBundleExtra(EXTRA_PUSH_DATA) ?: return false
        PushEventDispatcher.setPendingPushEvent(
            intent.getStringExtra(EXTRA_PUSH_TITLE),
            intent.getStringExtra(EXTRA_PUSH_BODY),
            data.keySet().associateWith { data.getString(it).orEmpty() }
        )
        return true
    }

    private fun saveImage(dataUrl: String) {
        val mimeType = Base64ImageHelper.getMimeTypeFromBase64(dataUrl)
        // Returns without saving if the data URL can't be decoded.
        val bitmap = Base64ImageHelper.convertBase64ToBitmap(dataUrl) ?: return
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, Base64ImageHelper.generateImageName())
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // PNG only for "image/png"; every other type is compressed as JPEG at quality 100.
        val format = if (mimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // use closes the stream after writing; a null stream skips the write and leaves the
        // inserted row.
        contentResolver.openOutputStream(uri)?.use { bitmap.compress(format, 100, it) }
        Logger.debug("saveImage - saved $mimeType to $uri")
    }

    /**
     * Page script that reads a blob: URL as a data URL and hands it to Android.onBlobDataReceived.
     */
    private fun createBlobReadScript(url: String) = """
        (function() {
            fetch(${JSONObject.quote(url)}).then(function(response) {
                return response.blob();
            }).then(function(blob) {
                var reader = new FileReader();
                reader.onloadend = function() {
                    Android.onBlobDataReceived(reader.result);
                };
                reader.readAsDataURL(blob);
            });
        })();
    """.trimIndent()

    /**
     * Shared by the geolocation prompt and the notification request.
     */
    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

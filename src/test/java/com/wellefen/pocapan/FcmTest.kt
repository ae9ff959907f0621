package com.wellefen.pocapan

import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import com.wellefen.pocapan.api.AuthInterceptor
import com.wellefen.pocapan.api.model.Device
import com.wellefen.pocapan.usecase.FcmUseCase
import com.wellefen.pocapan.util.PreferencesUtil
import com.wellefen.pocapan.util.TokenUtil
import com.wellefen.pocapan.web.WebAppInterface
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class FcmTest {
    private val page = "https://app.alpha-site.example/"
    private val localStorageRead = "localStorage.getItem('artist')"
    private val tokenRead = "return token;"
    private val activity = startMain().get()
    private val android = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    private lateinit var pushToken: String

    @Before
    fun setUp() {
        Backend.server.devices.clear()
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken = it }
        idle()
    }

    /** The page saves its auth token and finishes loading; its localStorage read answers. */
    private fun loadSignedInPage(authToken: String) {
        android.saveToSharedPreferences("token", "\"$authToken\"")
        activity.finishPage(page)
        activity.webView.answer(localStorageRead, "{}")
    }

    @Test
    fun pageLoadRegistersTheTokenWithTheSavedAuthToken() {
        loadSignedInPage("auth-1")
        await { PreferencesUtil.getLastSentFcmToken(activity) == pushToken }
        val registration = Backend.server.devices.getValue(pushToken)
        assertEquals("auth-1", registration.authToken)
        assertEquals(Device("android", pushToken, Build.VERSION.RELEASE, "1.2.0"), registration.device)
    }

    @Test
    fun authTokenReadFromThePageWhenNoneIsStored() {
        activity.finishPage(page)
        activity.webView.answer(localStorageRead, "{}")
        activity.webView.answer(tokenRead, "\"page-auth\"")
        await { Backend.server.devices[pushToken]?.authToken == "page-auth" }
    }

    @Test
    fun sentTokenSkippedUntilRetried() {
        loadSignedInPage("auth-1")
        await { PreferencesUtil.getLastSentFcmToken(activity) == pushToken }
        Backend.server.devices.clear()

        activity.finishPage(page)
        activity.webView.answer(localStorageRead, "{}")
        Thread.sleep(300)
        assertTrue(Backend.server.devices.isEmpty())

        android.retryFcmTokenSend()
        idle()
        await { pushToken in Backend.server.devices }
    }

    @Test
    fun logoutClearsAuthDataAndRemovesTheDevice() {
        loadSignedInPage("auth-1")
        await { PreferencesUtil.getLastSentFcmToken(activity) == pushToken }

        android.logout()
        assertNull(PreferencesUtil.getAuthToken(activity))
        idle()
        activity.webView.answer(tokenRead, "\"auth-1\"")
        await { PreferencesUtil.getLastSentFcmToken(activity) == null }
        assertFalse(pushToken in Backend.server.devices)
    }

    @Test
    fun serverFailuresReachOnFailureAndStoreNothing() {
        android.saveToSharedPreferences("token", "auth-1")
        val failure = AtomicReference<String>()
        val port = URI(Backend.server.url).port
        Backend.server.stop()
        try {
            FcmUseCase(activity).processFcmToken(pushToken, activity.webView, onFailure = failure::set)
            await { failure.get() != null }
        } finally {
            Backend.server = Backend.start(port)
        }
        assertNull(PreferencesUtil.getLastSentFcmToken(activity))

        failure.set(null)
        FcmUseCase(activity).deleteFcmToken("unknown-device", activity.webView, onFailure = failure::set)
        await { failure.get() != null }
        assertTrue(failure.get().startsWith("code=404"))
    }

    @Test
    fun tokenCleaning() {
        assertEquals("abc", TokenUtil.cleanTokenResult("\"abc\""))
        assertNull(TokenUtil.cleanTokenResult("null"))
        assertNull(TokenUtil.cleanTokenResult("\"null\""))
        assertNull(TokenUtil.cleanTokenResult(null))
        assertFalse(TokenUtil.isValidToken(" "))
        assertFalse(TokenUtil.isValidToken("null"))
        assertTrue(TokenUtil.isValidToken("abc"))
    }

    @Test
    fun authInterceptorSendsOneBearerHeaderInPlaceOfAnyOther() {
        var sent: Request? = null
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor("abc"))
            .addInterceptor { chain ->
                sent = chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build()
            }
            .build()
        client.newCall(Request.Builder().url("http://localhost/").header("Authorization", "Basic old").build()).execute()
        assertEquals(listOf("Bearer abc"), sent!!.headers("Authorization"))
    }
}

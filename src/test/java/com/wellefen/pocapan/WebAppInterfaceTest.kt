package com.wellefen.pocapan

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import com.wellefen.pocapan.util.PreferencesUtil
import com.wellefen.pocapan.web.FileChooserContract
import com.wellefen.pocapan.web.WebAppInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private val activity = startMain().get()
    private val android = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    private fun savedMimeTypes() =
        shadowOf(activity.contentResolver).insertStatements.map { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) }

    @Test
    fun simpleBridgeJobs() {
        android.saveToSharedPreferences("token", "\"abc\"")
        android.saveToSharedPreferences("artistId", "\"7")
        android.saveToSharedPreferences("token", " ")
        assertEquals("abc", PreferencesUtil.getAuthToken(activity))
        assertEquals("\"7", PreferencesUtil.getArtistId(activity))

        assertTrue(android.isPocapanAndroidApp())
        android.androidLogcat("hello")
        assertTrue(ShadowLog.getLogsForTag("POCAPAN").any { it.msg == "ReactAndroidLogcat : hello" })

        android.writeTextToClipboard("copied")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun notificationPermissionAskedOnlyWhenMissing() {
        android.requestNotificationPermission()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val other = startMain().get()
        other.askNotificationPermission()
        assertNull(shadowOf(other).lastRequestedPermission)
    }

    @Test
    fun geolocationAskedAndPagePromptAnsweredByThePermission() {
        var allowed: Boolean? = null
        val prompt = { shadowOf(activity.webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://x") { _, allow, _ -> allowed = allow } }

        android.authGeoLocation("")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(WebAppInterface.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        prompt()
        assertEquals(false, allowed)

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prompt()
        assertEquals(true, allowed)
    }

    @Test
    fun historyClearedWithAndWithoutRedirectAndBackWalksIt() {
        val web = shadowOf(activity.webView)
        web.pushEntryToHistory("https://app.alpha-site.example/a")
        web.pushEntryToHistory("https://app.alpha-site.example/b")
        android.clearHistory(null)
        assertFalse(activity.webView.canGoBack())

        web.pushEntryToHistory("https://app.alpha-site.example/a")
        web.pushEntryToHistory("https://app.alpha-site.example/b")
        android.clearHistory("https://app.alpha-site.example/home")
        assertEquals("https://app.alpha-site.example/home", web.lastLoadedUrl)
        assertTrue(activity.webView.canGoBack())
        activity.finishPage("https://app.alpha-site.example/home")
        assertFalse(activity.webView.canGoBack())

        web.pushEntryToHistory("https://app.alpha-site.example/a")
        web.pushEntryToHistory("https://app.alpha-site.example/b")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imagesFromPageAndDownloadsSavedWithTheirMimeType() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        android.onBlobDataReceived(png)
        android.onBlobDataReceived(png.replace("image/png", "image/jpeg"))
        android.onBlobDataReceived("data:text/plain;base64,aGk=")
        android.onBlobDataReceived("data:image/png;base64,aGk=")
        android.onBlobDataReceived(png.substring(0, png.length - 3))
        assertEquals(listOf("image/png", "image/jpeg"), savedMimeTypes())

        val download = shadowOf(activity.webView).downloadListener
        download.onDownloadStart(png, "", "", "image/png", 0)
        assertEquals(3, savedMimeTypes().size)
        download.onDownloadStart("blob:https://app.alpha-site.example/1", "", "", "image/png", 0)
        val script = activity.webView.scripts.last().first
        assertTrue("fetch(\"blob:https:" in script && "Android.onBlobDataReceived(reader.result)" in script)
    }

    @Test
    fun fileChooserAnswersThePage() {
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = shadowOf(activity.webView).webChromeClient
        chrome.onShowFileChooser(activity.webView, ValueCallback { picked += it }, params)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION") val content = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("*/*", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val file = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))

        chrome.onShowFileChooser(activity.webView, ValueCallback { picked += it }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, picked.size)
        assertArrayEquals(arrayOf(file), picked[0])
        assertNull(picked[1])
    }

    @Test
    fun fileChooserContractBranches() {
        val contract = FileChooserContract()
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, Intent().setData(one)))
        assertArrayEquals(arrayOf(one), contract.parseResult(Activity.RESULT_OK, Intent().setData(one)))
        val several = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        assertArrayEquals(arrayOf(one, two), contract.parseResult(Activity.RESULT_OK, several))
        assertNull(contract.parseResult(Activity.RESULT_OK, Intent()))

        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Capture" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val chooser = contract.createIntent(activity, Triple("image/*", "Pick", false))
        @Suppress("DEPRECATION") val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        @Suppress("DEPRECATION") val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.wellefen.pocapan.fileprovider", photo.authority)
        assertArrayEquals(arrayOf(photo), contract.parseResult(Activity.RESULT_OK, null))
        assertNull(contract.parseResult(Activity.RESULT_OK, null))
        contract.createIntent(activity, Triple("image/*", "Pick", true))
        assertArrayEquals(arrayOf(one, two), contract.parseResult(Activity.RESULT_OK, several))
    }
}

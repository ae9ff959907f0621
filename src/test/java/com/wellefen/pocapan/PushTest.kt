package com.wellefen.pocapan

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.wellefen.pocapan.fcm.PushEventDispatcher
import com.wellefen.pocapan.fcm.PushMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.setupService(PushMessagingService::class.java)
    private val data = mapOf("push_type" to "chat", "note" to "say \"hi\" it's a\\b")

    @Before
    fun setUp() = PushEventDispatcher.clearPendingEvent()

    /** The event detail the page parses from the last push script: the JS literal read back. */
    private fun MainActivity.pushDetail(): JSONObject {
        val script = webView.scripts.last { "push:" in it.first }.first
        val literal = script.substringAfter("JSON.parse('").substringBefore("');\n")
        return JSONObject(literal.replace(Regex("\\\\(.)"), "$1"))
    }

    @Test
    fun messageWhileShowingReachesThePage() {
        val activity = startMain().get()
        service.onMessageReceived(RemoteMessage(data, RemoteMessage.Notification("Hi", "Body")))
        idle()
        assertTrue(activity.webView.scripts.last().first.contains("'push:messageReceived'"))
        val detail = activity.pushDetail()
        assertEquals("Hi", detail.getString("title"))
        assertEquals("Body", detail.getString("body"))
        assertEquals(data["note"], detail.getJSONObject("data").getString("note"))
        assertTrue(detail.getBoolean("isForeground"))
    }

    @Test
    fun dataOnlyMessageReachesThePageSilently() {
        val activity = startMain().pause().get()
        service.onMessageReceived(RemoteMessage(mapOf("k" to "v")))
        idle()
        assertTrue(activity.webView.scripts.last().first.contains("'push:silentReceived'"))
        assertEquals("notification", activity.pushDetail().getString("pushType"))
    }

    @Test
    fun messageInTheBackgroundIsNotifiedAndItsTapReplayedToThePageOnce() {
        val paused = startMain().pause()
        service.onMessageReceived(RemoteMessage(data, RemoteMessage.Notification(null, "Body")))
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DEEP_LINK_DEFAULT_ACTION, tap.action)

        paused.newIntent(tap)
        idle()
        assertFalse(paused.get().pushDetail().getBoolean("isForeground"))

        val activity = startMain(tap).get()
        activity.finishPage(DEFAULT_URL)
        val detail = activity.pushDetail()
        assertTrue(detail.isNull("title"))
        assertEquals("Body", detail.getString("body"))
        assertEquals("chat", detail.getString("pushType"))
        assertEquals(data["note"], detail.getJSONObject("data").getString("note"))
        assertFalse(detail.getBoolean("isForeground"))

        activity.webView.scripts.clear()
        activity.finishPage(DEFAULT_URL)
        assertFalse(activity.webView.scripts.any { "push:" in it.first })
    }
}

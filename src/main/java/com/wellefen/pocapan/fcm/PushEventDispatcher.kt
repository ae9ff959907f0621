/*
 * Turns received FCM messages into JSON event details and fires them as window CustomEvents inside
 * a WebView by injecting a script. Both public dispatch methods build a detail string and then
 * hand it to dispatchEvent. When the WebView is not ready, one message can be parked in the
 * singleton field. A later dispatchPendingEventIfExists replays it as a regular message and
 * empties the slot.
 */
package com.wellefen.pocapan.fcm

import android.webkit.WebView
import com.wellefen.pocapan.debug.Logger
import org.json.JSONObject

/**
 * FCM 메시지 수신 이벤트를 WebView로 dispatch하는 핸들러
 */
object PushEventDispatcher {

    /**
     * Holds a single slot, so each setPendingPushEvent call replaces any earlier unsent event.
     */
    private var pendingPushEvent: PushEventData? = null

    /**
     * Keeps the arguments of a message so it can be replayed later.
     */
    data class PushEventData(
        val title: String?,
        val body: String?,
        val data: Map<String, String>,
        val isForeground: Boolean
    )

    /**
     * 푸시 메시지 수신 이벤트를 WebView에 dispatch
     *
     * @param webView Target WebView
     * @param title Notification 제목 (없으면 null)
     * @param body Notification 본문 (없으면 null)
     * @param data Data payload
     * @param isForeground 앱이 포그라운드 상태였는지 여부
     */
    fun dispatchMessageReceived(
        webView: WebView,
        title: String?,
        body: String?,
        data: Map<String, String>,
        isForeground: Boolean
    ) {
        val eventDetail = createMessageEventDetail(title, body, data, isForeground)
        dispatchEvent(webView, EventType.MESSAGE_RECEIVED, eventDetail)
    }

    /**
     * Silent 푸시 메시지 수신 이벤트를 WebView에 dispatch
     *
     * @param webView Target WebView
     * @param data Data payload
     */
    fun dispatchSilentReceived(
        webView: WebView,
        data: Map<String, String>
    ) {
        val eventDetail = createSilentEventDetail(data)
        dispatchEvent(webView, EventType.SILENT_RECEIVED, eventDetail)
    }

    /**
     * Pending 이벤트를 저장 (WebView가 준비되지 않았을 때)
     */
    fun setPendingPushEvent(
        title: String?,
        body: String?,
        data: Map<String, String>
    ) {
        // Stored with isForeground false, and the replayed event reports it the same way.
        pendingPushEvent = PushEventData(title, body, data, false)
        Logger.debug("PushEventDispatcher - Pending push event set: pushType=${data[KEY_PUSH_TYPE]}, title=$title")
    }

    /**
     * Pending 이벤트가 있으면 dispatch하고 초기화
     *
     * @return 이벤트를 dispatch했으면 true, 없으면 false
     */
    fun dispatchPendingEventIfExists(webView: WebView): Boolean {
        // With nothing pending, returns false and never touches the WebView.
        val pending = pendingPushEvent ?: return false

        Logger.debug("PushEventDispatcher - Dispatching pending push event: pushType=${pending.data[KEY_PUSH_TYPE]}, title=${pending.title}")

        dispatchMessageReceived(
            webView,
            pending.title,
            pending.body,
            pending.data,
            pending.isForeground
        )

        // Cleared once the script has been posted, not after it has run. The script's outcome is
        // only logged.
        pendingPushEvent = null
        return true
    }

    /**
     * Pending 이벤트 초기화
     */
    fun clearPendingEvent() {
        pendingPushEvent = null
        Logger.debug("PushEventDispatcher - Pending push event cleared")
    }

    /**
     * Pending 이벤트 존재 여부 확인
     */
    fun hasPendingEvent(): Boolean {
        return pendingPushEvent != null
    }

    // -------------------------------------------------------------------------
    // Private Methods
    // -------------------------------------------------------------------------

    private fun createMessageEventDetail(
        title: String?,
        body: String?,
        data: Map<String, String>,
        isForeground: Boolean
    ): String {
        // An example: data {"push_type":"chat"} gives "chat", while an empty map gives
        // "notification". The full map, push_type included, is still nested under "data".
        val pushType = data[KEY_PUSH_TYPE] ?: DEFAULT_PUSH_TYPE

        return JSONObject().apply {
            put("pushType", pushType)
            // Uses JSONObject.NULL because org.json drops a key when given null. The page
            // therefore always sees title and body, possibly as null.
            put("title", title ?: JSONObject.NULL)
            put("body", body ?: JSONObject.NULL)
            put("data", JSONObject(data))
            put("isForeground", isForeground)
            put("platform", PLATFORM)
            // Epoch milliseconds taken when the detail is built, not when the page receives it.
            put("timestamp", System.currentTimeMillis())
        }.toString()
    }

    /**
     * Same shape as the message detail, but without title, body and isForeground.
     */
    private fun createSilentEventDetail(data: Map<String, String>): String {
        val pushType = data[KEY_PUSH_TYPE] ?: DEFAULT_PUSH_TYPE

        return JSONObject().apply {
            put("pushType", pushType)
            put("data", JSONObject(data))
            put("platform", PLATFORM)
            put("timestamp", System.currentTimeMillis())
        }.toString()
    }

    /**
     * Backslashes are doubled before single quotes are escaped, so the detail survives as a
     * single-quoted JS literal. Reversing the order would double the backslash that was just
     * added. An example: {"t":"it's"} becomes '{"t":"it\'s"}'.
     */
    private fun dispatchEvent(webView: WebView, eventType: String, eventDetail: String) {
        // JSON 문자열을 JavaScript 객체로 변환하여 전달
        val script = """
            (function() {
                try {
                    var detail = JSON.parse('${eventDetail.replace("\\", "\\\\").replace("'", "\\'")}');
                    var event = new CustomEvent('$eventType', { detail: detail });
                    window.dispatchEvent(event);
                    console.log('[PushEvent] Dispatched:', '$eventType', detail);
                    return 'success';
                } catch (e) {
                    console.error('[PushEvent] Dispatch failed:', e);
                    return 'error: ' + e.message;
                }
            })();
        """.trimIndent()

        // Posting moves evaluateJavascript onto the WebView's UI thread, so callers may be on any
        // thread. The result arrives as a JSON-quoted string, "success" or "error: ...".
        webView.post {
            webView.evaluateJavascript(script) { result ->
                Logger.debug("PushEventDispatcher - Event dispatched: $eventType, result: $result")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    private const val PLATFORM = "android"
    private const val DEFAULT_PUSH_TYPE = "notification"
    /**
     * Key read from the FCM data payload to pick the pushType.
     */
    private const val KEY_PUSH_TYPE = "push_type"

    /**
     * Event names the page listens for through window.addEventListener.
     */
    object EventType {
        // 푸시 메시지 수신
        const val MESSAGE_RECEIVED = "push:messageReceived"

        // 백그라운드 푸시 수신
        const val SILENT_RECEIVED = "push:silentReceived"
    }

}

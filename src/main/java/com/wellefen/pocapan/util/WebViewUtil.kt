/*
 * Builds JavaScript snippets, runs them in a WebView with evaluateJavascript and hands their raw,
 * JSON-encoded results to Kotlin callbacks. The read scripts take 'token' and 'artist' from the
 * page's localStorage and push them to native code through the injected Android object's
 * saveToSharedPreferences, so the values are stored from inside the page before any callback
 * fires. verifyAndroidInterface checks that the Android object exposes a fixed list of methods and
 * reports a short status string. parseVerificationResult turns that string into an
 * InterfaceVerificationResult. Callbacks run later, asynchronously, not before the call returns.
 */
package com.wellefen.pocapan.util

import android.webkit.WebView
import com.wellefen.pocapan.debug.Logger
import org.json.JSONObject

/**
 * WebView 관련 유틸리티 함수
 */
object WebViewUtil {

    /**
     * localStorage에서 명시적 키로 데이터 읽기 및 저장 스크립트 생성
     */
    fun createLocalStorageReadScript(url: String, includeConsoleLog: Boolean = false): String {
        // These lines refer to token and artist, so they only work because they are inserted into
        // the function after those variables are declared.
        val consoleLogs = if (includeConsoleLog) {
            """
                console.log('localStorage token:', token);
                console.log('localStorage artist:', artist);
            """.trimIndent()
        } else {
            ""
        }

        // JSONObject.quote turns the URL into a valid JS string literal, so quotes or backslashes
        // in it cannot break the script. evaluateJavascript returns the object serialized as JSON,
        // for example {"token":"abc","artist":null,"url":"..."}.
        return """
            (function() {
                try {
                    var token = localStorage.getItem('token');
                    var artist = localStorage.getItem('artist');

                    $consoleLogs

                    if(token) {
                        Android.saveToSharedPreferences('token', token);
                    }
                    if(artist) {
                        Android.saveToSharedPreferences('artistId', artist);
                    }

                    return {
                        token: token,
                        artist: artist,
                        url: ${JSONObject.quote(url)}
                    };
                } catch(e) {
                    console.error('Error reading localStorage:', e);
                    return { error: e.message };
                }
            })();
        """.trimIndent()
    }

    /**
     * localStorage에서 토큰만 읽는 스크립트 생성
     */
    fun createTokenOnlyReadScript(): String {
        // The token comes back JSON-encoded, for example "\"abc\"", or as the text "null" when
        // absent. TokenUtil.cleanTokenResult reduces these to abc and null.
        return """
            (function() {
                try {
                    var token = localStorage.getItem('token');
                    if(token) {
                        Android.saveToSharedPreferences('token', token);
                        return token;
                    }
                    return null;
                } catch(e) {
                    console.error('Error reading token:', e);
                    return null;
                }
            })();
        """.trimIndent()
    }

    /**
     * WebView에서 localStorage 값을 읽고 SharedPreferences에 저장
     */
    fun readLocalStorageAndSave(
        webView: WebView,
        url: String,
        tag: String,
        includeConsoleLog: Boolean = false,
        callback: ((String?) -> Unit)? = null
    ) {
        // 허용된 도메인만 처리
        if (!UrlUtil.isWelleFenDomain(url)) {
            // When the domain check fails, the callback is never invoked, so callers must not wait
            // on it.
            Logger.debug("$tag - Skipping localStorage read for non-pocapan domain: $url")
            return
        }

        Logger.debug("$tag - Attempting to read localStorage for URL: $url")
        val script = createLocalStorageReadScript(url, includeConsoleLog)

        // The callback receives the raw JSON text of the returned object and is not parsed here.
        webView.evaluateJavascript(script) { result ->
            Logger.debug("$tag - localStorage result received: ${result != null}")
            callback?.invoke(result)
        }
    }

    /**
     * 토큰만 읽는 간단한 함수
     */
    fun readTokenFromWebView(
        webView: WebView,
        tag: String,
        callback: (String?) -> Unit
    ) {
        Logger.debug("$tag - Attempting to read token from WebView localStorage")
        val script = createTokenOnlyReadScript()

        // No domain check happens here; the script runs on whatever page is loaded.
        webView.evaluateJavascript(script) { result ->
            Logger.debug("$tag - WebView localStorage token result received: ${result != null}")
            callback(result)
        }
    }

    /**
     * JavaScript Interface 검증
     * window.Android가 정상적으로 주입되었는지 확인
     */
    fun verifyAndroidInterface(
        webView: WebView,
        tag: String = "",
        callback: ((String?) -> Unit)? = null
    ) {
        // The script returns exactly one of: 'undefined', 'missing:' followed by comma-separated
        // method names, 'error:' followed by a message, or 'ok'.
        val script = """
            (function() {
                try {
                    if (typeof window.Android === 'undefined') {
                        console.error('POCAPAN ERROR: window.Android is undefined');
                        return 'undefined';
                    }

                    // 필수 JavaScript Interface 메서드 목록
                    var methods = [
                        'isPocapanAndroidApp',
                        'saveToSharedPreferences',
                        'writeTextToClipboard',
                        'androidLogcat',
                        'retryFcmTokenSend',
                        'logout',
                        'requestNotificationPermission',
                        'clearHistory',
                        'onBlobDataReceived',
                        'authGeoLocation',
                        'onUrlChanged'
                    ];

                    var missing = [];
                    for (var i = 0; i < methods.length; i++) {
                        if (typeof window.Android[methods[i]] !== 'function') {
                            missing.push(methods[i]);
                        }
                    }

                    if (missing.length > 0) {
                        console.error('POCAPAN ERROR: Missing Android methods:', missing.join(', '));
                        return 'missing:' + missing.join(',');
                    }

                    console.log('POCAPAN: Android interface verified successfully');
                    return 'ok';
                } catch (e) {
                    console.error('POCAPAN ERROR: Failed to verify Android interface:', e);
                    return 'error:' + e.message;
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(script) { result ->
            val cleanResult = result?.trim('"') ?: "null"
            val logPrefix = if (tag.isNotBlank()) "[$tag] " else ""
            Logger.debug("${logPrefix}verifyAndroidInterface - Result: $cleanResult")

            if (cleanResult != "ok") {
                Logger.debug("${logPrefix}verifyAndroidInterface - WARNING: Android interface verification failed: $cleanResult")
            }

            // The cleaned string is passed on in a form suited to parseVerificationResult.
            callback?.invoke(cleanResult)
        }
    }

    /**
     * Android 인터페이스 검증 결과 데이터 클래스
     */
    data class InterfaceVerificationResult(
        val isValid: Boolean,
        val errorType: String? = null,
        val missingMethods: List<String> = emptyList()
    )

    /**
     * verifyAndroidInterface 결과를 파싱하는 유틸리티
     */
    fun parseVerificationResult(result: String): InterfaceVerificationResult {
        /**
         * The branches are checked in order. Because contains("undefined") runs before the prefix
         * checks, an 'error:' message that contains the word undefined is classified as
         * "undefined".
         */
        return when {
            result == "ok" -> InterfaceVerificationResult(isValid = true)
            result.contains("undefined") -> InterfaceVerificationResult(
                isValid = false,
                errorType = "undefined"
            )
            result.startsWith("missing:") -> {
                // For example, "missing:logout,clearHistory" splits into ["logout",
                // "clearHistory"].
                val missingMethods = result.removePrefix("missing:").split(",")
                InterfaceVerificationResult(
                    isValid = false,
                    errorType = "missing",
                    missingMethods = missingMethods
                )
            }
            // The text after 'error:' is dropped; only errorType records the failure.
            result.startsWith("error:") -> InterfaceVerificationResult(
                isValid = false,
                errorType = "error"
            )
            else -> InterfaceVerificationResult(isValid = false, errorType = "unknown")
        }
    }
}

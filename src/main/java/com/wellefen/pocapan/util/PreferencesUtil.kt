/*
 * Wraps two private SharedPreferences files: one holds values copied out of a WebView's
 * localStorage (auth token, artist ID and arbitrary keys), and the other records the last FCM
 * token that was sent successfully. Getters return null when a key is absent. FCM writes use
 * asynchronous apply, while clearing auth data and generic saves use synchronous commit so the
 * outcome can be logged or returned. Each call looks the preferences up from the Context again, so
 * this object caches no state.
 */
package com.wellefen.pocapan.util

import android.content.Context
import android.content.SharedPreferences
import com.wellefen.pocapan.debug.Logger

/**
 * SharedPreferences 관련 유틸리티 함수
 */
object PreferencesUtil {

    /**
     * saveToLocalStorage writes arbitrary keys into this same file, so any caller-supplied key
     * equal to "token" or "artistId" overwrites the values read by getAuthToken and getArtistId.
     */
    private const val LOCAL_STORAGE_PREFS = "localStorage"
    private const val FCM_PREFS = "fcm"
    private const val TOKEN_KEY = "token"
    /**
     * The WebView read script saves the page's localStorage 'artist' value under this key.
     */
    private const val ARTIST_ID_KEY = "artistId"
    private const val SENT_TOKEN_KEY = "sentToken"

    /**
     * localStorage 시뮬레이션 SharedPreferences 가져오기
     */
    private fun getLocalStoragePrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(LOCAL_STORAGE_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * FCM 관련 SharedPreferences 가져오기
     */
    private fun getFcmPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * 저장된 인증 토큰 가져오기
     */
    fun getAuthToken(context: Context): String? {
        return getLocalStoragePrefs(context).getString(TOKEN_KEY, null)
    }

    /**
     * 저장된 아티스트 ID 가져오기
     */
    fun getArtistId(context: Context): String? {
        return getLocalStoragePrefs(context).getString(ARTIST_ID_KEY, null)
    }

    /**
     * 마지막으로 전송된 FCM 토큰 가져오기
     */
    fun getLastSentFcmToken(context: Context): String? {
        // Returns null until saveSuccessfulFcmToken has stored a value, and again after
        // clearSentFcmToken.
        return getFcmPrefs(context).getString(SENT_TOKEN_KEY, null)
    }

    /**
     * 성공적으로 전송된 FCM 토큰 저장
     */
    fun saveSuccessfulFcmToken(context: Context, token: String) {
        // apply returns before the disk write finishes, but later reads in the same process see
        // the new value right away.
        getFcmPrefs(context).edit().putString(SENT_TOKEN_KEY, token).apply()
        Logger.debug("saveSuccessfulFcmToken - Token saved")
    }

    /**
     * 저장된 FCM 토큰 정보 초기화
     */
    fun clearSentFcmToken(context: Context) {
        getFcmPrefs(context).edit().remove(SENT_TOKEN_KEY).apply()
        Logger.debug("clearSentFcmToken - Sent token cleared")
    }

    /**
     * 인증 데이터 초기화
     */
    fun clearAuthData(context: Context) {
        try {
            val prefs = getLocalStoragePrefs(context)
            // Both keys are removed in a single edit, so they are cleared together; commit blocks
            // until the write completes and reports whether it succeeded.
            val success = prefs.edit()
                .remove(TOKEN_KEY)
                .remove(ARTIST_ID_KEY)
                .commit()

            Logger.debug("clearAuthData - Auth data cleared (token, artistId), success: $success")
        } catch (e: Exception) {
            // The failure is only logged, and the caller gets no signal.
            Logger.debug("clearAuthData - Error clearing auth data: ${e.message}")
        }
    }

    /**
     * localStorage 시뮬레이션 영역에 데이터 저장
     */
    fun saveToLocalStorage(context: Context, key: String, value: String): Boolean {
        return try {
            val prefs = getLocalStoragePrefs(context)
            // A false commit and a thrown exception both come back as false, so callers cannot
            // tell the two apart.
            val success = prefs.edit().putString(key, value).commit()
            Logger.debug("saveToLocalStorage - key: $key, success: $success")
            success
        } catch (e: Exception) {
            Logger.debug("saveToLocalStorage - Error saving key: $key, error: ${e.message}")
            false
        }
    }
}

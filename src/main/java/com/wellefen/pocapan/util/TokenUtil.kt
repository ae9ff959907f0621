package com.wellefen.pocapan.util

import com.wellefen.pocapan.debug.Logger

/**
 * 토큰 관련 유틸리티 함수
 */
object TokenUtil {

    /**
     * JavaScript에서 반환된 토큰 결과를 정리
     * 앞뒤 따옴표 제거 및 null 값 처리
     */
    fun cleanTokenResult(result: String?): String? {
        // evaluateJavascript returns JSON text. A string arrives in quotes and a script null
        // arrives as the text "null". For example, "\"abc\"" becomes abc and "null" becomes null.
        val cleaned = result?.removeSurrounding("\"")
            ?.takeIf { it != "null" }

        Logger.debug("cleanTokenResult - Token present: ${result != null}, Cleaned present: ${cleaned != null}")
        return cleaned
    }

    /**
     * 토큰이 유효한지 확인
     */
    fun isValidToken(token: String?): Boolean {
        // Rejects null, empty, whitespace-only and the literal text "null".
        return !token.isNullOrBlank() && token != "null"
    }
}

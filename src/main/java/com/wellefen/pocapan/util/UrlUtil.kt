/*
 * Decides whether a URL's host belongs to either of two service domain families. The host is
 * lowercased and matched exactly against listed hosts or by dot-prefixed suffix. Any parse failure
 * or missing host yields false.
 */
package com.wellefen.pocapan.util

import android.net.Uri
import com.wellefen.pocapan.debug.Logger

/**
 * URL 검사 및 분석 관련 유틸리티 함수
 */
object UrlUtil {

    private const val POCAPAN_ROOT_DOMAIN = "alpha-site.example"
    private const val POCAPAN_APP_DOMAIN = "app.alpha-site.example"
    private const val FANHEARTS_ROOT_DOMAIN = "beta-site.example"
    private const val FANHEARTS_APP_DOMAIN = "app.beta-site.example"

    /**
     * 주어진 URL이 서비스 도메인인지 확인
     * 서브도메인 지원
     */
    fun isWelleFenDomain(url: String): Boolean {
        try {
            // The host is null for inputs without an authority, such as relative paths; every
            // comparison then fails.
            val host = Uri.parse(url).host?.lowercase()
            // The leading dot in the suffix checks means "x.<root>" matches, but a host that only
            // ends with the root's letters, with no dot before them, does not.
            val isServiceDomain = host == POCAPAN_APP_DOMAIN ||
                          host == POCAPAN_ROOT_DOMAIN ||
                          host == FANHEARTS_APP_DOMAIN ||
                          host?.endsWith(".$POCAPAN_ROOT_DOMAIN") == true ||
                          host?.endsWith(".$FANHEARTS_ROOT_DOMAIN") == true

            Logger.debug("isWelleFenDomain - URL: $url, Host: $host, isServiceDomain: $isServiceDomain")
            return isServiceDomain
        } catch (e: Exception) {
            Logger.debug("isWelleFenDomain - Error parsing URL: $url, error: ${e.message}")
            return false
        }
    }
}

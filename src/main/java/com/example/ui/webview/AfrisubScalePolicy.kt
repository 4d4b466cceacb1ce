/*
 * Decides from a page URL whether the web view shows the page at full scale with no top offset, or
 * at a reduced default scale shifted down by a fixed dp amount. Both getters go through
 * isExemptUrl. It checks bundled asset pages first, then paths of URLs with no host, then a fixed
 * list of portal URLs.
 */
package com.example.ui.webview

import android.net.Uri
import java.util.Locale

/**
 * 缩放策略中心：根据 URL 决定页面缩放比例和顶部偏移。
 */
object AfrisubScalePolicy {
    /**
     * Scales are percentages: 100 for exempt pages and 85 for all others.
     */
    const val SCALE_EXEMPT = 100
    const val SCALE_DEFAULT = 85

    const val TOP_OFFSET_EXEMPT_DP = 0f
    const val TOP_OFFSET_DEFAULT_DP = 15f

    // 通用的独立页面路径
    val EXEMPT_URL_PATHS = setOf(
        "/app-feature-pages/app-error-page",
        "/app-feature-pages/app-home-screen",
        "/app-feature-pages/app-splash-screen"
    )

    /**
     * Null or blank input is never exempt, so it gets the default scale and offset.
     */
    fun isExemptUrl(rawUrl: String?): Boolean {
        if (rawUrl.isNullOrBlank()) return false

        val u = rawUrl.trim()
        if (u.startsWith("file:///android_asset/error.html", ignoreCase = true) ||
            u.startsWith("file:///android_asset/home.html", ignoreCase = true) ||
            u.startsWith("file:///android_asset/splash.html", ignoreCase = true)) {
            return true
        }

        try {
            val parsed = Uri.parse(u)
            val host = parsed.host?.lowercase(Locale.ROOT) ?: ""
            // 对于无 Host 的情况，只要路径命中就跳过
            if (host == "") {
                val path = (parsed.path ?: "").trimEnd('/')
                if (path in EXEMPT_URL_PATHS) {
                    return true
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // 兜底规范化
        val urlLower = u.lowercase(Locale.ROOT)
        val basePath = urlLower.split("?")[0].split("#")[0].trimEnd('/')
        // Only http or https on portal.example, with or without www, and one of the three page
        // paths match; any other host or path returns false.
        return (basePath == "https://portal.example/app-feature-pages/app-error-page") ||
               (basePath == "http://portal.example/app-feature-pages/app-error-page") ||
               (basePath == "https://portal.example/app-feature-pages/app-home-screen") ||
               (basePath == "http://portal.example/app-feature-pages/app-home-screen") ||
               (basePath == "https://portal.example/app-feature-pages/app-splash-screen") ||
               (basePath == "http://portal.example/app-feature-pages/app-splash-screen") ||
               (basePath == "https://www.portal.example/app-feature-pages/app-error-page") ||
               (basePath == "http://www.portal.example/app-feature-pages/app-error-page") ||
               (basePath == "https://www.portal.example/app-feature-pages/app-home-screen") ||
               (basePath == "http://www.portal.example/app-feature-pages/app-home-screen") ||
               (basePath == "https://www.portal.example/app-feature-pages/app-splash-screen") ||
               (basePath == "http://www.portal.example/app-feature-pages/app-splash-screen")
    }

    fun getTargetScale(url: String?): Int {
        return if (isExemptUrl(url)) SCALE_EXEMPT else SCALE_DEFAULT
    }

    fun getTopOffsetDp(url: String?): Float {
        return if (isExemptUrl(url)) TOP_OFFSET_EXEMPT_DP else TOP_OFFSET_DEFAULT_DP
    }
}

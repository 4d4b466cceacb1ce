package com.example.ui.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

class AndroidWebAppBridge(
    private val context: Context,
    private val webView: WebView,
    private val listener: AppBridgeListener,
    private val getFailedUrl: () -> String?,
    private val onClearError: () -> Unit,
    private val onApplyPolicy: (String) -> Unit = {}
) {
    /**
     * Asks the listener to open the credential manager.
     */
    @JavascriptInterface
    fun openCredentialManager() {
        webView.post {
            listener.onOpenCredentialManager()
        }
    }

    /**
     * Called from JavaScript when the splash screen is finished.
     */
    @JavascriptInterface
    fun onSplashFinished() {
        webView.post {
            listener.onSplashFinished()
        }
    }

    /**
     * Forwards the URL to the listener on the UI thread.
     */
    @JavascriptInterface
    fun openUrl(url: String) {
        webView.post {
            listener.onOpenUrl(url)
        }
    }

    /**
     * Opens the provided URL in an external browser application.
     */
    @JavascriptInterface
    fun openExternalBrowser(url: String) {
        try {
            context.startActivity(browsableViewIntent(url))
        } catch (e: Exception) {
            // Ignore activity resolution failure
        }
    }

    /**
     * Opens a WhatsApp link through a view intent.
     */
    @JavascriptInterface
    fun openWhatsApp(url: String) {
        try {
            context.startActivity(browsableViewIntent(url))
        } catch (e: Exception) {
            // Fall back to the external browser
            openExternalBrowser(url)
        }
    }

    /**
     * Reloads the last failed URL, or the login page when there is none.
     */
    @JavascriptInterface
    fun retryLastPage() {
        webView.post {
            val rawUrl = getFailedUrl()
            onClearError()
            
            val targetUrl = if (!rawUrl.isNullOrBlank() && !rawUrl.startsWith("file:///android_asset/")) {
                rawUrl
            } else {
                "https://portal.example/mobile/login"
            }
            
            onApplyPolicy(targetUrl)
            webView.loadUrl(targetUrl)
        }
    }

    /**
     * Builds a view intent that only resolves to activities accepting browsable links.
     */
    private fun browsableViewIntent(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}

package com.example.ui.webview

/**
 * Common bridge callback hooks
 */
interface AppBridgeListener {
    fun onOpenCredentialManager()
    fun onSplashFinished()
    fun onOpenUrl(url: String)
}

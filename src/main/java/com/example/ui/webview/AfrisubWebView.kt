/*
 * Shows the platform's web pages in a Compose screen through an AndroidView that wraps a WebView
 * in a SwipeRefreshLayout. Each navigation, page start, history update and refresh passes the URL
 * to AfrisubScalePolicy, which sets the WebView's initial scale and the Box's top padding. The
 * WebViewClient keeps platform-host and bundled-asset URLs in the WebView and sends other links to
 * external activities. When a main-frame load fails, it switches to a bundled error page. Two
 * captured locals, the last failed URL and an offline flag, are shared by the error handler, the
 * refresh listener and the JavaScript bridge, so a pull-to-refresh on the error page retries the
 * URL that failed. When a login, register or recovery page finishes loading, stored credentials
 * are written into its empty form fields by script.
 */
package com.example.ui.webview

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.data.CredentialRepository
import com.example.data.UserCredentials
import com.example.ui.theme.AfrisubBlue
import com.example.ui.theme.AfrisubGold
import com.example.ui.theme.AfrisubOrange
import org.json.JSONObject

/**
 * Sets the scale before loadUrl so the new page is laid out at the policy's scale. The callback
 * receives the same scale and top offset, so a caller can update its padding the way applyPolicy
 * does inside the container.
 */
fun WebView.loadUrlWithScalePolicy(url: String, onPolicyEvaluated: ((Int, Float) -> Unit)? = null) {
    val scale = AfrisubScalePolicy.getTargetScale(url)
    val topOffset = AfrisubScalePolicy.getTopOffsetDp(url)
    this.setInitialScale(scale)
    onPolicyEvaluated?.invoke(scale, topOffset)
    this.loadUrl(url)
}

/**
 * The view tree is built once in the AndroidView factory, which has no update block. currentUrl is
 * read only for the first load and the first offset, so a later currentUrl does not reload the
 * page by itself; callers navigate through the WebView passed to onWebViewCreated.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AfrisubWebContainer(
    currentUrl: String,
    repository: CredentialRepository,
    bridgeListener: AppBridgeListener,
    onWebViewCreated: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // These are plain locals, not state holders. The lambdas built in the factory capture them, so
    // the error handler, refresh listener and bridge callbacks read and write the same variables
    // without triggering recomposition.
    var lastFailedUrl: String? = remember { null }
    var isOfflineState = remember { false }
    // A write from applyPolicy or the refresh listener recomposes the Box with new top padding.
    // The key-less remember takes its starting value from the first currentUrl only.
    val topOffsetDp = remember { mutableFloatStateOf(AfrisubScalePolicy.getTopOffsetDp(currentUrl)) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(top = topOffsetDp.floatValue.dp),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { ctx ->
                // Configure SwipeRefreshLayout wrapping the WebView
                val swipeRefreshLayout = SwipeRefreshLayout(ctx).apply {
                    // The refresh spinner cycles through these three theme colours.
                    setColorSchemeColors(
                        AfrisubGold.toArgb(),
                        AfrisubOrange.toArgb(),
                        AfrisubBlue.toArgb()
                    )
                }

                val webView = WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    
                    // WebView capabilities
                    settings.apply { 
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        // The page's viewport width drives layout, and the page first opens zoomed
                        // out to fit the screen.
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        setSupportZoom(true)
                        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
                        builtInZoomControls = true
                        displayZoomControls = false
                        // Text stays at 100 percent, so it is not scaled apart from the rest of
                        // the page.
                        textZoom = 100
                        cacheMode = WebSettings.LOAD_DEFAULT
                        allowFileAccess = true
                        allowContentAccess = true
                        // Media may start playing without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        // An https page cannot load http subresources.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        
                        // Append the app identifier to the User-Agent
                        userAgentString = "${settings.userAgentString} AfrisubApp/1.0"
                    }

                    // Apply the initial scale for the starting URL
                    val initialScale = AfrisubScalePolicy.getTargetScale(currentUrl)
                    // The scale is set before the loadUrl at the end of this block, so the first
                    // page is laid out with it.
                    setInitialScale(initialScale)

                    // Sets the WebView's scale for the next layout and writes the policy offset
                    // into the Compose state, which changes the Box padding on the next
                    // recomposition.
                    val applyPolicy: (String?) -> Unit = { targetUrl ->
                        val scale = AfrisubScalePolicy.getTargetScale(targetUrl)
                        val topOffset = AfrisubScalePolicy.getTopOffsetDp(targetUrl)
                        this.setInitialScale(scale)
                        topOffsetDp.floatValue = topOffset
                    }

                    // Bridge injection
                    val bridge = AndroidWebAppBridge(
                        context = ctx,
                        webView = this,
                        listener = bridgeListener,
                        getFailedUrl = { lastFailedUrl },
                        onClearError = { isOfflineState = false },
                        onApplyPolicy = { targetUrl -> applyPolicy(targetUrl) }
                    )
                    // Page scripts reach the bridge under the global name AndroidApp, so this
                    // string must match the name the pages call.
                    addJavascriptInterface(bridge, "AndroidApp")

                    // WebViewClient for navigation management and error handling
                    webViewClient = object : WebViewClient() {
                        // Returning false lets the WebView load the URL; returning true means the
                        // link was handled outside. A null request leaves loading to the WebView.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request?.url?.toString() ?: return false

                            // The host is lowercased so all host checks below ignore case; a
                            // scheme without a host, such as tel:, gives null here.
                            val host = request.url.host?.lowercase()
                            val isIntentLink = url.startsWith("intent://")

                            // Hand WhatsApp and intent:// links to external handlers
                            if (host == "wa.me" || host == "whatsapp.com" ||
                                host?.endsWith(".whatsapp.com") == true || isIntentLink) {
                                // If parsing or startActivity throws, control falls to the checks
                                // below. A WhatsApp link then takes the generic ACTION_VIEW path,
                                // and if that fails too, the WebView tries to load the link
                                // itself.
                                try {
                                    // An intent:// link carries its own intent; like the bridge's
                                    // view intents, it may only reach browsable activities.
                                    val target = if (isIntentLink) {
                                        // Clearing component and selector means the link cannot
                                        // name an exact activity, so the target resolves by
                                        // action, data and categories alone.
                                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                            addCategory(Intent.CATEGORY_BROWSABLE)
                                            component = null
                                            selector = null
                                        }
                                    } else Intent(Intent.ACTION_VIEW, request.url)
                                    val intent = target.apply {
                                        // NEW_TASK lets startActivity run from a context that is
                                        // not an Activity.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    ctx.startActivity(intent)
                                    return true
                                } catch (e: Exception) {
                                    // Fall through to the generic handling below
                                }
                            }

                            // Allow internal loading for main platform domain & internal assets
                            // The leading dot keeps lookalike hosts out: "m.afrisub.com.ng" stays
                            // internal, but "xafrisub.com.ng" goes to an external app.
                            val isPlatformHost = host != null &&
                                (host == "afrisub.com.ng" || host.endsWith(".afrisub.com.ng"))
                            // The asset prefix also covers the bundled error page, so it loads in
                            // place.
                            if (isPlatformHost || url.startsWith("file:///android_asset/")) {
                                // The policy is applied only to links that load here, so a link
                                // handed to another app leaves the current page's layout alone.
                                applyPolicy(url)
                                return false
                            }

                            // Open any other URL in an external app
                            return try {
                                // Every other URL ends up here, including https links to other
                                // hosts and schemes such as tel: or mailto:.
                                val intent = Intent(Intent.ACTION_VIEW, request.url).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                ctx.startActivity(intent)
                                true
                            } catch (e: Exception) {
                                // With no app to handle the intent, returning false lets the
                                // WebView try to load the URL itself.
                                false
                            }
                        }

                        // Shows the spinner on every page start. The policy is applied again
                        // because loadUrl, reload and redirects do not pass through
                        // shouldOverrideUrlLoading.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            swipeRefreshLayout.isRefreshing = true
                            applyPolicy(url)
                        }

                        // Catches URL changes recorded in history, including some where no new
                        // page starts, so the policy follows the URL the WebView now holds.
                        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                            super.doUpdateVisitedHistory(view, url, isReload)
                            applyPolicy(url)
                        }

                        override fun onPageCommitVisible(view: WebView?, url: String?) {
                            super.onPageCommitVisible(view, url)
                            // Runs as soon as the new page can be drawn, which is earlier than
                            // onPageFinished. The element id check adds the style only once per
                            // document. The style removes page margins and padding and turns off
                            // vertical overscroll in the page.
                            view?.evaluateJavascript("""
                                (function() {
                                    try {
                                        var id = 'afrisub-edge-dock-style';
                                        if (!document.getElementById(id)) {
                                            var s = document.createElement('style');
                                            s.id = id;
                                            s.textContent = 'html, body { margin: 0 !important; padding: 0 !important; width: 100% !important; overscroll-behavior-y: none !important; }';
                                            (document.head || document.documentElement).appendChild(s);
                                        }
                                    } catch(e) {}
                                })();
                            """.trimIndent(), null)
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // The spinner also stops at 90 percent progress in the chrome client
                            // below; this covers loads that finish without that callback.
                            swipeRefreshLayout.isRefreshing = false

                            // Check if url belongs to an authorized injection screen
                            if (isAuthorizedAutofillUrl(url)) {
                                val creds = repository.getCredentials()
                                if (creds.hasAny()) {
                                    injectAutofillScript(view, creds)
                                }
                            }
                        }

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            super.onReceivedError(view, request, error)
                            // Only main-frame load errors switch to the error page
                            if (request?.isForMainFrame == true) {
                                val failingUrl = request.url?.toString()
                                // Asset URLs are excluded, so a failure on error.html itself does
                                // not load it again in a loop or overwrite lastFailedUrl with the
                                // asset path.
                                if (failingUrl != null && !failingUrl.startsWith("file:///android_asset/")) {
                                    // The refresh listener reads these two values to retry this
                                    // URL. This loadUrl bypasses shouldOverrideUrlLoading, so the
                                    // policy is applied by hand first, and again in onPageStarted.
                                    lastFailedUrl = failingUrl
                                    isOfflineState = true
                                    val offlineUrl = "file:///android_asset/error.html"
                                    applyPolicy(offlineUrl)
                                    view?.loadUrl(offlineUrl)
                                }
                            }
                        }
                    }

                    // Stop the refresh indicator once the page is mostly loaded
                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            // Hides the spinner before the load fully completes, once progress
                            // reaches 90.
                            if (newProgress >= 90) {
                                swipeRefreshLayout.isRefreshing = false
                            }
                        }
                    }

                    // Disable SwipeRefreshLayout when the webpage is scrolled down to avoid conflicts
                    setOnScrollChangeListener { _, _, scrollY, _, _ ->
                        swipeRefreshLayout.isEnabled = scrollY == 0
                    }

                    // The first load starts inside the factory, so onWebViewCreated receives a
                    // WebView that is already loading.
                    loadUrl(currentUrl)
                }

                swipeRefreshLayout.addView(webView)
                
                // Refresh Event Handler
                swipeRefreshLayout.setOnRefreshListener {
                    // On the error page, a refresh retries the failed URL rather than reloading
                    // error.html. For example, a failed load of the login page shows error.html; a
                    // pull then loads the login URL again, and if that fails, onReceivedError sets
                    // the flag again.
                    if (isOfflineState && lastFailedUrl != null) {
                        isOfflineState = false
                        // This value was checked for null in the condition above.
                        val failedUrl = lastFailedUrl!!
                        val scale = AfrisubScalePolicy.getTargetScale(failedUrl)
                        val topOffset = AfrisubScalePolicy.getTopOffsetDp(failedUrl)
                        webView.setInitialScale(scale)
                        topOffsetDp.floatValue = topOffset
                        webView.loadUrl(failedUrl)
                    } else {
                        // webView.url can be null before any page has loaded, and the policy
                        // receives that nullable value.
                        val currentWebUrl = webView.url
                        val scale = AfrisubScalePolicy.getTargetScale(currentWebUrl)
                        val topOffset = AfrisubScalePolicy.getTopOffsetDp(currentWebUrl)
                        webView.setInitialScale(scale)
                        topOffsetDp.floatValue = topOffset
                        webView.reload()
                    }
                }

                onWebViewCreated(webView)

                swipeRefreshLayout
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

private fun isAuthorizedAutofillUrl(url: String?): Boolean {
    if (url == null) return false
    val cleanUrl = url.lowercase().trim()
    val allowedPrefixes = listOf(
        "https://afrisub.com.ng/mobile/login",
        "https://afrisub.com.ng/mobile/register",
        "https://afrisub.com.ng/mobile/recovery"
    )
    return allowedPrefixes.any { cleanUrl.startsWith(it) }
}

/**
 * JSONObject.quote wraps each value in double quotes and escapes it, so it can sit in the script
 * as a JavaScript string literal.
 */
private fun injectAutofillScript(webView: WebView?, creds: UserCredentials) {
    // Quote values as JSON string literals for safe embedding in the script
    val phone = JSONObject.quote(creds.phone)
    val pass = JSONObject.quote(creds.password)
    val email = JSONObject.quote(creds.email)
    val user = JSONObject.quote(creds.username)

    // The script first tags each input so that typing or keydown marks it as user-edited. It then
    // fills only inputs that are empty and unedited, using the first rule that matches: password,
    // then phone, then email, then username. An input with id "username" and type "email"
    // therefore gets the email. The fill's own input event also sets that tag, so later passes
    // skip the field. The passes rerun at 500, 1500 and 3000 ms to reach inputs added after load.
    val script = """
    (function() {
        const creds = {
            phone: $phone,
            password: $pass,
            email: $email,
            username: $user
        };

        function fillField(el, value) {
            if (!el || !value || el.dataset.userEdited === 'true' || (el.value && el.value.length > 0)) {
                return;
            }
            el.value = value;
            el.dispatchEvent(new Event('input', { bubbles: true }));
            el.dispatchEvent(new Event('change', { bubbles: true }));
        }

        function runAutofill() {
            const inputs = document.querySelectorAll('input');
            inputs.forEach(input => {
                if (!input.dataset.afrisubListener) {
                    input.dataset.afrisubListener = 'true';
                    input.addEventListener('input', () => { input.dataset.userEdited = 'true'; });
                    input.addEventListener('keydown', () => { input.dataset.userEdited = 'true'; });
                }
            });

            inputs.forEach(input => {
                if (input.dataset.userEdited === 'true' || (input.value && input.value.length > 0)) {
                    return;
                }
                const name = (input.name || '').toLowerCase();
                const id = (input.id || '').toLowerCase();
                const placeholder = (input.placeholder || '').toLowerCase();
                const type = (input.type || '').toLowerCase();

                if (type === 'password' && creds.password) {
                    fillField(input, creds.password);
                } else if ((type === 'tel' || name.includes('phone') || id.includes('phone') || placeholder.includes('phone') || name.includes('mobile')) && creds.phone) {
                    fillField(input, creds.phone);
                } else if ((type === 'email' || name.includes('email') || id.includes('email') || placeholder.includes('email')) && creds.email) {
                    fillField(input, creds.email);
                } else if ((name.includes('user') || id.includes('user') || placeholder.includes('user')) && creds.username) {
                    fillField(input, creds.username);
                }
            });
        }

        runAutofill();
        setTimeout(runAutofill, 500);
        setTimeout(runAutofill, 1500);
        setTimeout(runAutofill, 3000);
    })();
    """.trimIndent()

    // Nothing runs when the WebView is null.
    webView?.evaluateJavascript(script, null)
}

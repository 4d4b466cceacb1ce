/*
 * Exercises the launched activity's web navigation through the shadow web view. Bridge calls, back
 * presses, load errors, pull-to-refresh and link routing are driven directly. The results checked
 * are the last loaded URL, the last initial scale, the history and reload counters, the started
 * intents and the finishing flag. The scale policy is also checked on its own against two tables
 * of URLs.
 */
package com.example

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.ui.webview.AfrisubScalePolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScaleShadowWebView::class])
class WebNavigationTest {
    private val splash = "file:///android_asset/splash.html"
    private val home = "file:///android_asset/home.html"
    private val errorPage = "file:///android_asset/error.html"
    private val login = "https://afrisub.com.ng/mobile/login"

    /**
     * A main-frame GET with a gesture and no headers; only the URL and the main-frame flag vary
     * between calls.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The host lookup error used for every failure in these tests.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
    }

    private fun Launched.open(url: String) { bridge.openUrl(url); idleMain() }

    private fun Launched.back() { activity.onBackPressedDispatcher.onBackPressed(); idleMain() }

    private fun Launched.fail(url: String, mainFrame: Boolean = true) =
        shadow.webViewClient.onReceivedError(webView, request(url, mainFrame), offline)

    private fun Launched.pullToRefresh() {
        val layout = webView.parent as SwipeRefreshLayout
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe gesture would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Page events write Compose state; a snapshot apply left pending past a test stalls recomposition in later ones. */
    @After
    fun settle() = idleMain()

    @Test
    fun splashFinishedReleasesChimeAndLoadsHome() {
        // A provider answers for every data source, so the chime prepares whatever URI it uses.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val app = Launched()
        app.bridge.onSplashFinished()
        idleMain()
        // END is the state after release, so the splash handoff freed the chime and loaded home.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertEquals(home, app.shadow.lastLoadedUrl)
        assertEquals(100, app.shadow.lastInitialScale)
    }

    @Test
    fun openUrlLoadsAtDefaultScaleAndPageStartOffsetsTheView() {
        val app = Launched()
        app.open(login)
        assertEquals(login, app.shadow.lastLoadedUrl)
        // Web pages outside the exempt set load at 85 percent.
        assertEquals(85, app.shadow.lastInitialScale)

        app.shadow.webViewClient.onPageStarted(app.webView, login, null)
        idleMain()
        app.activity.window.decorView.layoutCompose()
        val location = IntArray(2).also { (app.webView.parent as SwipeRefreshLayout).getLocationInWindow(it) }
        val density = app.activity.resources.displayMetrics.density
        // A 15 dp offset in pixels: at density 2.0 the layout's top sits at 30.
        assertEquals((15 * density).toInt(), location[1])
    }

    @Test
    fun backToHomeInHistoryUsesItsScaleAndMakesTheScreenHome() {
        val app = Launched()
        app.open(login)
        app.shadow.pushEntryToHistory(home)
        app.shadow.pushEntryToHistory(login)
        app.back()
        // With two history entries, back calls goBack once instead of loading home, and the scale
        // follows home's target of 100.
        assertEquals(1, app.shadow.goBackInvocations)
        assertEquals(100, app.shadow.lastInitialScale)
        app.back()   // no history left, and the screen is HOME again: the app closes
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun backWithoutHistoryGoesHomeFromWebAndOtherwiseFinishes() {
        val app = Launched()
        app.open(login)
        app.back()
        // With no history, back from a web page loads the bundled home page instead of closing;
        // back from home finishes.
        assertEquals(home, app.shadow.lastLoadedUrl)
        assertFalse(app.activity.isFinishing)
        app.back()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun mainFrameErrorShowsErrorPageAndRetryLoadsTheFailedUrl() {
        val app = Launched()
        app.open(login)
        app.fail(login)
        // A main-frame error on a web page swaps in the bundled error page; retry then reloads the
        // failed address at web scale.
        assertEquals(errorPage, app.shadow.lastLoadedUrl)
        app.bridge.retryLastPage()
        idleMain()
        assertEquals(login, app.shadow.lastLoadedUrl)
        assertEquals(85, app.shadow.lastInitialScale)
    }

    @Test
    fun offlineBranchesOfErrorsRetryAndPullToRefresh() {
        val app = Launched()
        app.fail(home)
        app.fail("https://afrisub.com.ng/logo.png", mainFrame = false)
        assertEquals("asset and sub-resource errors change nothing", splash, app.shadow.lastLoadedUrl)

        // With no failed address recorded, pull-to-refresh reloads the current page and retry
        // loads a fixed login address.
        app.pullToRefresh()
        assertEquals(1, app.shadow.reloadInvocations)
        app.bridge.retryLastPage()
        idleMain()
        assertEquals("https://portal.example/mobile/login", app.shadow.lastLoadedUrl)

        app.fail(login)
        // After a failure, pull-to-refresh loads the failed address instead, so the reload count
        // stays at one.
        app.pullToRefresh()
        assertEquals(login, app.shadow.lastLoadedUrl)
        assertEquals(1, app.shadow.reloadInvocations)
    }

    @Test
    fun linksToOtherAppsAndHostsGoOutAndPlatformPagesStayInside() {
        val app = Launched()
        fun route(url: String) = app.shadow.webViewClient.shouldOverrideUrlLoading(app.webView, request(url))
        for (url in listOf("https://wa.me/2348000000000", "https://api.whatsapp.com/send",
                "https://example.org/", "https://xafrisub.com.ng/mobile/login")) {
            assertTrue(url, route(url))
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // The site's host, its subdomains and bundled pages stay in the web view, and nothing is
        // started.
        for (url in listOf(login, "https://m.afrisub.com.ng/plans", home)) {
            assertFalse(url, route(url))
            assertNull(url, nextStarted())
        }
        // An intent: URL is parsed into its target, giving the scheme-and-path data and the
        // package named in it.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        val scan = nextStarted()!!
        assertEquals("zxing://scan/", scan.dataString)
        assertEquals("com.example.scanner", scan.`package`)
    }

    @Test
    fun bridgeOpensBrowserAndWhatsAppAsNewBrowsableTasks() {
        val app = Launched()
        for ((url, open) in listOf("https://afrisub.com.ng/" to app.bridge::openExternalBrowser,
                "https://wa.me/2348000000000" to app.bridge::openWhatsApp)) {
            open(url)
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
            // Both bridge methods start a browsable VIEW intent in a new task.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun scalePolicyExemptsBundledAndFeaturePagesOnly() {
        for (url in listOf(splash, home, "$errorPage?x=1", "/app-feature-pages/app-home-screen?tab=1",
                "HTTPS://PORTAL.EXAMPLE/app-feature-pages/app-error-page#top",
                "http://www.portal.example/app-feature-pages/app-splash-screen?v=2")) {
            // Bundled pages, with or without a query, and feature pages given as a bare path or on
            // the portal host in any case get full scale and no offset.
            assertEquals(url, 100, AfrisubScalePolicy.getTargetScale(url))
            assertEquals(url, 0f, AfrisubScalePolicy.getTopOffsetDp(url))
        }
        for (url in listOf(null, " ", login, "https://evil.example/app-feature-pages/app-home-screen",
                "https://portal.example/app-feature-pages/other")) {
            // Null, blank, other hosts and other paths fall back to 85 percent with a 15 dp top
            // offset.
            assertEquals("$url", 85, AfrisubScalePolicy.getTargetScale(url))
            assertEquals("$url", 15f, AfrisubScalePolicy.getTopOffsetDp(url))
        }
    }
}

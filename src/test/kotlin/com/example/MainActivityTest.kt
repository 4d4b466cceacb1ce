/*
 * Checks what one normal launch sets up: the bundled splash page at 100 percent scale, JavaScript
 * on, a user agent with the app's suffix, and one media player started for the splash chime.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScaleShadowWebView::class])
class MainActivityTest {

    @Test
    fun startLoadsSplashWithBridgeAndPlaysChime() {
        val ctx = RuntimeEnvironment.getApplication()
        // The shadow player only prepares sources it has media info for; this gives the chime
        // resource a 500 ms duration.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${ctx.packageName}/${R.raw.splash_chime}"), MediaInfo(500, 0))
        val players = mutableListOf<android.media.MediaPlayer>()
        // Each created player is collected so the test can assert that exactly one exists.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        val app = Launched()

        assertEquals("file:///android_asset/splash.html", app.shadow.lastLoadedUrl)
        assertEquals(100, app.shadow.lastInitialScale)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.userAgentString.endsWith(" AfrisubApp/1.0"))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
    }
}

/*
 * Hosts the app as one Compose screen built around a single WebView. It starts on a splash page
 * with a chime and moves to the home page when the page's bridge reports that the splash is
 * finished. MainActivity creates the credential repository and the chime player, then passes the
 * repository and a stop-chime callback to AfrisubMainScreen. AfrisubMainScreen keeps the current
 * screen, the WebView reference and the dialog flag in remembered state. Bridge callbacks change
 * that state, and the back handler walks the WebView history before going home or closing the
 * activity.
 */
package com.example

import android.media.MediaPlayer
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.example.data.CredentialRepository
import com.example.security.BiometricAuthHelper
import com.example.ui.credential.CredentialManagerDialog
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.DarkBg
import com.example.ui.webview.AfrisubScalePolicy
import com.example.ui.webview.AfrisubWebContainer
import com.example.ui.webview.AppBridgeListener
import com.example.ui.webview.loadUrlWithScalePolicy

class MainActivity : FragmentActivity() {

    private lateinit var credentialRepository: CredentialRepository
    /**
     * Stays null if creation failed or after stopSplashChime has released the player.
     */
    private var chimePlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        credentialRepository = CredentialRepository(this)

        // Play the splash chime on launch
        playSplashChime()

        setContent {
            MyApplicationTheme {
                AfrisubMainScreen(
                    activity = this,
                    repository = credentialRepository,
                    onStopAudioChime = {
                        stopSplashChime()
                    }
                )
            }
        }
    }

    private fun playSplashChime() {
        try {
            // MediaPlayer.create returns null on failure, so the safe call skips start and leaves
            // the field null.
            chimePlayer = MediaPlayer.create(this, R.raw.splash_chime)?.apply {
                isLooping = false
                start()
            }
        } catch (e: Exception) {
            // Fails silently if sound has issues
        }
    }

    private fun stopSplashChime() {
        try {
            chimePlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
            // Clearing the field makes a second call, such as the one in onDestroy after the home
            // transition, do nothing.
            chimePlayer = null
        } catch (e: Exception) {
            // Fails silently
        }
    }

    override fun onDestroy() {
        stopSplashChime()
        super.onDestroy()
    }
}

@Composable
fun AfrisubMainScreen(
    activity: FragmentActivity,
    repository: CredentialRepository,
    onStopAudioChime: () -> Unit
) {
    // Holds only the screen label; the page shown is whatever the WebView last loaded.
    var currentScreen by remember { mutableStateOf(AppScreen.SPLASH) }
    // Set once the container creates its WebView; until then every load through it is skipped.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    var showCredentialManager by remember { mutableStateOf(false) }

    val onTransitionToHome = {
        onStopAudioChime()
        currentScreen = AppScreen.HOME
        val homeUrl = "file:///android_asset/home.html"
        webViewInstance?.loadUrlWithScalePolicy(homeUrl)
    }

    // Built once, but it reads and writes through the remembered state holders, so it sees the
    // WebView assigned later.
    val bridgeListener = remember {
        object : AppBridgeListener {
            override fun onOpenCredentialManager() {
                // The dialog opens only from the success callback; any error is shown as a short
                // toast.
                BiometricAuthHelper.authenticate(
                    activity = activity,
                    onSuccess = {
                        showCredentialManager = true
                    },
                    onError = { err ->
                        Toast.makeText(activity, "Biometric check: $err", Toast.LENGTH_SHORT).show()
                    }
                )
            }

            override fun onSplashFinished() {
                onTransitionToHome()
            }

            override fun onOpenUrl(url: String) {
                currentScreen = AppScreen.WEB
                webViewInstance?.loadUrlWithScalePolicy(url)
            }
        }
    }

    // Handles back in this order: close the dialog, step back in WebView history, leave WEB for
    // home, then finish the activity.
    BackHandler(enabled = true) {
        if (showCredentialManager) {
            showCredentialManager = false
            return@BackHandler
        }

        val wv = webViewInstance
        if (wv != null && wv.canGoBack()) {
            // Peek at the previous history entry to pick its scale before going back
            val history = wv.copyBackForwardList()
            val currentIndex = history.currentIndex
            // Guards against reading index -1 when the history has a single entry.
            if (currentIndex > 0) {
                val previousItem = history.getItemAtIndex(currentIndex - 1)
                val previousUrl = previousItem.url
                
                // The screen becomes HOME only when the previous URL matches a home marker;
                // otherwise it stays unchanged.
                if (previousUrl.contains("home.html") || previousUrl.contains("app-home-screen")) {
                    currentScreen = AppScreen.HOME
                }
                
                // Apply the previous page's scale before navigating back
                val dynamicScale = AfrisubScalePolicy.getTargetScale(previousUrl)
                // The scale must be set before goBack so the restored page opens at that page's
                // scale.
                wv.setInitialScale(dynamicScale)
            }
            wv.goBack()
        } else {
            // With no history, WEB returns to the home page, while HOME or SPLASH closes the app.
            if (currentScreen == AppScreen.WEB) {
                currentScreen = AppScreen.HOME
                val homeUrl = "file:///android_asset/home.html"
                wv?.loadUrlWithScalePolicy(homeUrl)
            } else {
                activity.finish()
            }
        }
    }

    // Zero insets keep the Scaffold from padding the content, so the WebView fills the
    // edge-to-edge window.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBg),
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DarkBg)
        ) {
            // The splash URL passed here is fixed; later pages load through webViewInstance
            // instead.
            AfrisubWebContainer(
                currentUrl = "file:///android_asset/splash.html",
                repository = repository,
                bridgeListener = bridgeListener,
                onWebViewCreated = { wv ->
                    webViewInstance = wv
                }
            )

            // Overlay Windows/UI
            if (showCredentialManager) {
                // Both callbacks only hide the dialog by clearing the flag.
                CredentialManagerDialog(
                    repository = repository,
                    onDismiss = { showCredentialManager = false },
                    onAutoFillCredentials = {
                        showCredentialManager = false
                    }
                )
            }
        }
    }
}

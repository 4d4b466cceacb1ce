package com.example

import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.example.data.CredentialRepository
import com.example.ui.theme.MyApplicationTheme

/**
 * Extends FragmentActivity rather than ComponentActivity so it can be passed on as a fragment
 * host.
 */
class MainActivity : FragmentActivity() {

    private lateinit var credentialRepository: CredentialRepository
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
                    credentialRepository = credentialRepository,
                    onSplashComplete = {
                        stopSplashChime()
                    }
                )
            }
        }
    }

    private fun playSplashChime() {
        try {
            // MediaPlayer.create returns null when the sound can't load, leaving chimePlayer null
            // and skipping playback.
            chimePlayer = MediaPlayer.create(this, R.raw.splash_chime)?.apply {
                isLooping = false
                start()
            }
        } catch (e: Exception) {
            // Fails silently if sound has issues
        }
    }

    /**
     * Safe to call more than once: the player is released and nulled the first time, so later
     * calls do nothing.
     */
    private fun stopSplashChime() {
        try {
            chimePlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                // Release even when already finished, so the player's native resources are freed.
                it.release()
            }
            chimePlayer = null
        } catch (e: Exception) {
            // Fails silently
        }
    }

    override fun onDestroy() {
        // Covers leaving before the splash finishes, so the player isn't leaked.
        stopSplashChime()
        super.onDestroy()
    }
}

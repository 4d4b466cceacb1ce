/*
 * Checks whether weak biometrics can be used, then shows a prompt and maps its outcome onto two
 * callbacks: onSuccess once a match is accepted, and onError with a message when the check is
 * unavailable or the prompt ends in an error.
 */
package com.example.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Runs the biometric check in front of the credential manager.
 */
object BiometricAuthHelper {

    fun authenticate(activity: FragmentActivity, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val status = BiometricManager.from(activity).canAuthenticate(BIOMETRIC_WEAK)
        // Any non-success status, such as no hardware, stops here before a prompt is shown, and
        // the numeric status goes into the message.
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            onError("biometric unavailable ($status)")
            return
        }

        // A single failed attempt (onAuthenticationFailed) leaves the prompt open for another try.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError(errString.toString())
            }
        }
        // With only BIOMETRIC_WEAK allowed, the builder requires negative button text; pressing
        // Cancel ends in onAuthenticationError, so it reaches onError.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Credential manager")
            .setSubtitle("Confirm it is you to see your saved logins")
            .setAllowedAuthenticators(BIOMETRIC_WEAK)
            .setNegativeButtonText("Cancel")
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }
}

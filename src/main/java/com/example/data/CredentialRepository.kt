/*
 * Stores and reads the four login values in a private SharedPreferences file; the dialog reads
 * them once when it opens and writes all four together on Save.
 */
package com.example.data

import android.content.Context

/**
 * Keeps the credentials in the app's private SharedPreferences, so they outlive the launch.
 */
class CredentialRepository(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    /**
     * A key that was never written reads back as the "" default, so a fresh install yields
     * all-empty credentials.
     */
    fun getCredentials(): UserCredentials = UserCredentials(
        phone = prefs.getString(KEY_PHONE, "") ?: "",
        password = prefs.getString(KEY_PASSWORD, "") ?: "",
        email = prefs.getString(KEY_EMAIL, "") ?: "",
        username = prefs.getString(KEY_USERNAME, "") ?: ""
    )

    fun saveCredentials(credentials: UserCredentials) {
        // One editor carries all four keys, so they are stored together; apply updates memory at
        // once and writes to disk later.
        prefs.edit()
            .putString(KEY_PHONE, credentials.phone)
            .putString(KEY_PASSWORD, credentials.password)
            .putString(KEY_EMAIL, credentials.email)
            .putString(KEY_USERNAME, credentials.username)
            .apply()
    }

    private companion object {
        const val KEY_PHONE = "phone"
        const val KEY_PASSWORD = "password"
        const val KEY_EMAIL = "email"
        const val KEY_USERNAME = "username"
    }
}

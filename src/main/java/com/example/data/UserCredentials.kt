package com.example.data

/**
 * The login values kept for autofill; each is empty when nothing is stored.
 */
data class UserCredentials(
    val phone: String = "",
    val password: String = "",
    val email: String = "",
    val username: String = ""
) {
    fun hasAny(): Boolean = listOf(phone, password, email, username).any { it.isNotBlank() }
}

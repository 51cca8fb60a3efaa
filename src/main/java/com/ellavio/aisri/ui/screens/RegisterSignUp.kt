package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

/**
 * Performs the signup API call for [RegisterScreen]'s Sign-up button.
 * A blank name is sent as null. Failures are shown through [error];
 * [loading] is always reset.
 */
suspend fun registerSignUp(
    onRegistered: () -> Unit,
    email: MutableState<String>,
    pass: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        // A name of only spaces is sent as null, not as an empty string.
        ApiClient.register(email.value.trim(), pass.value, name.value.trim().ifBlank { null })
        // remember who just signed up
        Session.pendingSignupEmail = email.value.trim()
        onRegistered()
    } catch (e: Exception) {
        error.value = e.message ?: "Registration failed"
    } finally {
        loading.value = false
    }
}

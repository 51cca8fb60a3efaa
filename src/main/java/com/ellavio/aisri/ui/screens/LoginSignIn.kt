package com.ellavio.aisri.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.PendingIntake
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.push.PushRegistrar

/**
 * Performs the sign-in for [LoginScreen]'s Sign-in button: exchanges the
 * credentials for a token, stores the session, hands any pending intake over
 * to the signed-in account, registers the push token and calls [onSignIn].
 * Failures are shown through [error]; [loading] is always reset.
 */
suspend fun loginSignIn(
    appContext: Context,
    onSignIn: () -> Unit,
    email: MutableState<String>,
    pass: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        // The email is trimmed here and for the pending intake, so both use the same address. The
        // password is sent untrimmed.
        val token = ApiClient.login(email.value.trim(), pass.value)
        Session.save(token)
        // Runs after Session.save, so the session is stored before the pending intake is handed
        // over.
        PendingIntake.onSignedIn(email.value.trim())
        // Register this device's push token with the server right after sign-in.
        PushRegistrar.registerCurrentToken(appContext)
        onSignIn()
    } catch (e: Exception) {
        // Any exception in the chain, including from push registration, lands here and skips
        // onSignIn.
        error.value = e.message ?: "Login failed"
    } finally {
        loading.value = false
    }
}

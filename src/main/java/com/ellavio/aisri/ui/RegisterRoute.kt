/*
 * Shows the registration screen, sending a successful registration to "verify_email" and back to
 * the previous entry.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.RegisterScreen

internal class RegisterRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegisterScreen(
            onRegistered = { nav.navigate("verify_email") },
            onBack = { nav.popBackStack() },
        )
    }
}

/*
 * Shows the onboarding screen and, when it reports completion, chooses between the main and login
 * destinations from the shared Session state.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.ui.screens.OnboardingScreen

internal class OnboardingRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Goes to "main" when a session exists, otherwise to "login" with the
        // whole back stack cleared.
        OnboardingScreen(
            onDone = {
                if (Session.isLoggedIn) {
                    // Popping up to "login" inclusively drops that entry and any above it, so back
                    // from main does not land on the login screen.
                    nav.navigate("main") { popUpTo("login") { inclusive = true } }
                } else {
                    nav.navigate("login") { popUpTo(0) { inclusive = true } }
                }
            },
        )
    }
}

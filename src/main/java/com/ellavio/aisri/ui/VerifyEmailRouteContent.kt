/*
 * Renders the email verification destination, wiring its back callback to a stack pop and its
 * verified callback to onboarding navigation.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.VerifyEmailScreen

internal class VerifyEmailRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VerifyEmailScreen(onBack = VerifyEmailBack(nav), onVerified = VerifyEmailToOnboarding(nav))
    }
}

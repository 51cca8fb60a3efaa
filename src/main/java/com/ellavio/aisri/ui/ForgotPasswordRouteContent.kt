package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ForgotPasswordScreen

internal class ForgotPasswordRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops this screen; once sent, reset_password is pushed on top, so Back from reset
        // returns here.
        ForgotPasswordScreen(onBack = ForgotPasswordBack(nav), onSent = ForgotPasswordToReset(nav))
    }
}

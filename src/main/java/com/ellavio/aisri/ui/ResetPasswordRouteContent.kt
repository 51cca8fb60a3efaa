/*
 * Renders the reset-password destination: Back pops to the screen beneath, and completion
 * navigates to login through LoginNavOptions, clearing the stack down through the old login entry.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ResetPasswordScreen

internal class ResetPasswordRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ResetPasswordScreen(onBack = ResetPasswordBack(nav), onDone = ResetPasswordToLogin(nav))
    }
}

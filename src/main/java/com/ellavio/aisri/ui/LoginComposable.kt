/*
 * Adapts the login destination to its screen. Registration and password recovery are pushed on
 * top, while a successful login replaces the login entry with "main".
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.LoginScreen

class LoginComposable(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LoginScreen(
            onLoginSuccess = {
                nav.navigate("main") {
                    // Inclusive popping removes "login" itself, so pressing back from "main"
                    // cannot return to the login screen.
                    popUpTo("login") { inclusive = true }
                }
            },
            onRegister = { nav.navigate("register") },
            onForgotPassword = { nav.navigate("forgot_password") }
        )
    }
}

/*
 * Navigates to login, first discarding the old login entry and screens above it.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class ResetPasswordToLogin(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("login", LoginNavOptions)
    }
}

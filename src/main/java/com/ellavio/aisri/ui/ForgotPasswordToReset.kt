/*
 * Pushes reset_password without popping, leaving forgot-password beneath it on the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class ForgotPasswordToReset(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate("reset_password")
}

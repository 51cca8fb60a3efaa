/*
 * Back action for reset_password; popping it returns to the screen beneath.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class ResetPasswordBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}

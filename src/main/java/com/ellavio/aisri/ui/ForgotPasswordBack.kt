/*
 * Back action for forgot-password; pops it off the back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class ForgotPasswordBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}

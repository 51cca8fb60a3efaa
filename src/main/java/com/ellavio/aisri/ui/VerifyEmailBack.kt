/*
 * Back action for verify-email; pops it from the back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class VerifyEmailBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}

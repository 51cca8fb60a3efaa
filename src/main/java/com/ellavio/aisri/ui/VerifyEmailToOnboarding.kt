/*
 * Pushes onboarding with no pop options, keeping verify-email on the stack below.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class VerifyEmailToOnboarding(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("onboarding")
    }
}

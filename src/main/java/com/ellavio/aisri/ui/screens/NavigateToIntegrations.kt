/*
 * Click callback that hands the "integrations" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToIntegrations(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("integrations")
    }
}

/*
 * Click callback that hands the "form_zones" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToFormZones(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("form_zones")
    }
}

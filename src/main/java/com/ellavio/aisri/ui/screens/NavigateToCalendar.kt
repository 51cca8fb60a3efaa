/*
 * Click callback that hands the "calendar" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToCalendar(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("calendar")
    }
}

/*
 * Click callback that hands the "more" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToMore(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("more")
    }
}

/*
 * Click callback that hands the "progress" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToProgress(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("progress")
    }
}

/*
 * Click callback that hands the "inbox" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToInbox(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("inbox")
    }
}

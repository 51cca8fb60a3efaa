/*
 * Click callback that hands the "coach_inbox" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToCoachInbox(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("coach_inbox")
    }
}

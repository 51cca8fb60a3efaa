/*
 * Click callback that hands the "kura_chat" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToKuraChat(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("kura_chat")
    }
}

/*
 * Click callback that hands the "review" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToReview(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("review")
    }
}

/*
 * Click callback that hands the "records" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToRecords(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("records")
    }
}

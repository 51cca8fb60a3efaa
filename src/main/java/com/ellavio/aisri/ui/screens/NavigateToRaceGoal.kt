/*
 * Click callback that hands the "race_goal" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToRaceGoal(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("race_goal")
    }
}

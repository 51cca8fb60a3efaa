/*
 * Click callback that hands the "workout_library" route to onNavigate on each call.
 */
package com.ellavio.aisri.ui.screens

internal class NavigateToWorkoutLibrary(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("workout_library")
    }
}

/*
 * Pushes athlete_performance onto the back stack, the same route as the inbox action.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class NavigateAthletePerformance(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("athlete_performance")
    }
}

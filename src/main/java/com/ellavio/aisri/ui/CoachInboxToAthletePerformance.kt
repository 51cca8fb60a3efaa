/*
 * Opens an athlete from the inbox by pushing athlete_performance onto the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class CoachInboxToAthletePerformance(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("athlete_performance")
    }
}

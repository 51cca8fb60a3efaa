/*
 * Builds navigation options used when moving to the Plan tab on the controller it holds.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class AthleteTabPlanNavOptions(
    private val tabNav: NavHostController
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Pops to the graph's innermost start destination, so at most one tab's screens sit above
        // it, and saves the popped state.
        navigate.popUpTo(
            tabNav.graph.findStartDestination().id,
            AthleteTabPlanPopUpSaveState
        )
        // Reselecting the current tab reuses its top entry; restoreState brings back state saved
        // on an earlier switch.
        navigate.launchSingleTop = true
        navigate.restoreState = true
    }
}

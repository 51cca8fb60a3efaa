/*
 * Hosts the coach team report, and stores the chosen athlete in the shared CoachAthleteSel holder
 * before moving to the performance destination.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthleteSel
import com.ellavio.aisri.ui.screens.CoachTeamReportScreen

internal class EllavioNavCoachTeamReport(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) =
        CoachTeamReportScreen(
        onBack = { nav.popBackStack() },
        onOpenAthlete = { id, name ->
            CoachAthleteSel.id = id; CoachAthleteSel.name = name
            nav.navigate("athlete_performance")
        })
}

/*
 * Hosts the coach's view of an athlete's paces as a navigation destination.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthletePacesScreen

/** Coach view of an athlete's paces. */
internal class EllavioNavCoachAthletePaces(private val nav: NavHostController) {
    /**
     * Popping the back stack is this screen's only exit, returning to whichever destination opened
     * it.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) =
        CoachAthletePacesScreen(onBack = { nav.popBackStack() })
}

/*
 * Adapts AisriAssessmentScreen into a navigation destination: both its back and done callbacks pop
 * the held NavHostController, so finishing the assessment and leaving it both return to the
 * previous entry.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.AisriAssessmentScreen

internal class AisriAssessmentRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        AisriAssessmentScreen(
            onBack = { nav.popBackStack() },
            onDone = { nav.popBackStack() }
        )
    }
}

package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ActivityDetailScreen
import com.ellavio.aisri.ui.screens.CoachAthleteSel

/** Coach view of another athlete's activity, read from the `aid` arg. */
internal class EllavioNavActivityDetail(private val nav: NavHostController) {
    /**
     * A missing or non-numeric aid gives a null activityId. CoachAthleteSel.id is read at
     * composition, so it must be set before this route opens.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        e: NavBackStackEntry,
    ) =
        ActivityDetailScreen(
        activityId = e.arguments?.getString("aid")?.toLongOrNull(),
        onBack = { nav.popBackStack() },
        coachAthleteId = CoachAthleteSel.id, // coach view of another athlete's activity
    )
}

/*
 * Hosts the coach's view of an athlete calendar as a navigation destination, passing it back,
 * action and select callbacks built from helpers on the shared NavHostController.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthleteCalendarScreen

/** Coach view of an athlete's calendar. */
internal class EllavioNavCoachAthleteCalendar(private val nav: NavHostController) {
    /**
     * The callbacks are positional, so their order must match CoachAthleteCalendarScreen's
     * parameters: back, then action, then select.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) =
        CoachAthleteCalendarScreen(nav.coachAthleteCalendarOnBack(), nav.coachAthleteCalendarOnAction(), nav.coachAthleteCalendarOnSelect())
}

package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

/** Back from the coach's view of an athlete's calendar. */
internal fun NavHostController.coachAthleteCalendarOnBack(): () -> Unit = CoachModeBackAction(this)

/** Edits the day chosen in the calendar (CoachDaySel is filled before this runs). */
internal fun NavHostController.coachAthleteCalendarOnAction(): () -> Unit = { navigate("coach_day_edit") }

/** Opens one of the athlete's completed activities. */
internal fun NavHostController.coachAthleteCalendarOnSelect(): (Long) -> Unit = OpenCoachActivityDetailFromModeAction(this)

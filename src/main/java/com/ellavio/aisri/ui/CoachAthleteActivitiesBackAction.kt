/*
 * Back callback for the athlete activities screen; each call pops one destination off the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class CoachAthleteActivitiesBackAction(private val nav: NavHostController) : Function0<Unit> {
  override operator fun invoke() {
    nav.popBackStack()
  }
}

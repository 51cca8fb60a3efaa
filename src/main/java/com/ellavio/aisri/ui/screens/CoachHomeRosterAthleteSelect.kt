/*
 * A selection callback that takes an athlete and returns without acting.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.CoachAthlete

object CoachHomeRosterAthleteSelect : (CoachAthlete) -> Unit {
    override fun invoke(athlete: CoachAthlete) {}
}

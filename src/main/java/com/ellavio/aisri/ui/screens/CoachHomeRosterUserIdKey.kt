/*
 * A key function that reads each athlete's userId through a property reference.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.CoachAthlete

private object CoachHomeRosterUserIdKey : (CoachAthlete) -> Any? {
    override fun invoke(athlete: CoachAthlete): Any? = CoachAthlete::userId.get(athlete)
}

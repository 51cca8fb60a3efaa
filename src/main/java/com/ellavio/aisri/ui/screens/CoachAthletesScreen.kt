/*
 * Coach roster screen that passes its callbacks to AthleteRoster with the title "Athletes".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun CoachAthletesScreen(onBack: () -> Unit, onOpenAthlete: () -> Unit) {
    AthleteRoster("Athletes", onBack, onOpenAthlete)
}

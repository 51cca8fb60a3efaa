/*
 * Hands AthleteRoster the string "Team" and both callbacks, passed through unchanged.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun TeamScreen(onBack: () -> Unit, onOpenAthlete: () -> Unit) {
    AthleteRoster("Team", onBack, onOpenAthlete)
}

/*
 * Holds one integer token in Compose snapshot state, so composables that read it recompose
 * whenever it changes.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object WorkoutLibRefresh {
    var token by mutableIntStateOf(0)
}

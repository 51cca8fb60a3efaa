/*
 * Builds a chip-click callback that stores k as the selected sport and sets dirty to true.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal fun sportChipHandler(k: String, sport: MutableState<String>, dirty: MutableState<Boolean>): () -> Unit = {
    sport.value = k
    dirty.value = true
}

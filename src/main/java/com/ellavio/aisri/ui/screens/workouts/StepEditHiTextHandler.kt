/*
 * Builds a text-change callback for the hi field that keeps only the first five characters and
 * clears any error.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal fun stepEditHiTextHandler(hiText: MutableState<String>, err: MutableState<String?>): (String) -> Unit = { it: String ->
    hiText.value = it.take(5)
    err.value = null
}

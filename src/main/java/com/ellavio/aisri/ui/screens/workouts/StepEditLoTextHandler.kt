/*
 * Builds a text-change callback for the lo field that keeps only the first five characters and
 * clears any error.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal fun stepEditLoTextHandler(loText: MutableState<String>, err: MutableState<String?>): (String) -> Unit = { it: String ->
    loText.value = it.take(5)
    err.value = null
}

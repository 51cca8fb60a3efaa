/*
 * Builds a callback that first clears showExit to close the exit prompt, then calls onBack.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal fun exitToBackHandler(onBack: () -> Unit, showExit: MutableState<Boolean>): () -> Unit = {
    showExit.value = false
    onBack()
}

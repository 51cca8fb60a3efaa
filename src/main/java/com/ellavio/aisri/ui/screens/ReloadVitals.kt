package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

// Re-fetch by clearing the loaded flag and bumping the load trigger.
private class ReloadVitals(
    private val loaded: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        loaded.value = false
        // Incrementing always yields a new value, so repeated reloads still fire.
        reload.value++
    }
}

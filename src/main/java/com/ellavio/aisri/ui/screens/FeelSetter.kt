package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/** Stores the selected feel option in its state. */
internal class FeelSetter(private val feelState: MutableState<String>) : (String) -> Unit {
    /**
     * Stores the option label; CheckInScale.feelValue converts it when saving.
     */
    override fun invoke(it: String) {
        feelState.value = it
    }
}

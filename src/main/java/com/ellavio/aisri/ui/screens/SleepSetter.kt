package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/** Stores the selected sleep option in its state. */
internal class SleepSetter(private val sleepState: MutableState<String>) : (String) -> Unit {
    /**
     * Stores the label as is; CheckInScale.sleepValue maps it on save.
     */
    override fun invoke(it: String) {
        sleepState.value = it
    }
}

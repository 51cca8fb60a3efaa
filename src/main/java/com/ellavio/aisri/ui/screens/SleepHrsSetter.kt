package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/** Stores the typed sleep hours text in its state. */
internal class SleepHrsSetter(private val sleepHrsState: MutableState<String>) : (String) -> Unit {
    /**
     * Raw text is kept; on save, input like "7,5" parses to null.
     */
    override fun invoke(it: String) {
        sleepHrsState.value = it
    }
}

package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/** Stores the typed resting heart rate text in its state. */
internal class RhrSetter(private val rhrState: MutableState<String>) : (String) -> Unit {
    /**
     * Raw text is kept; on save, non-integer input like "62.5" becomes null.
     */
    override fun invoke(it: String) {
        rhrState.value = it
    }
}

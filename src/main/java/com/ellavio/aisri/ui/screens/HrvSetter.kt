package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/** Stores the typed HRV text in its state. */
internal class HrvSetter(private val hrvState: MutableState<String>) : (String) -> Unit {
    /**
     * Raw text is kept; it is parsed to a number only when saving.
     */
    override fun invoke(it: String) {
        hrvState.value = it
    }
}

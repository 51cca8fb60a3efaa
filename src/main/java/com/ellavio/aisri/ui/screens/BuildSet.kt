package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Editable state for one set being built. */
internal class BuildSet(val kind: String = "work") {
    // ── work set ─────────────────────────────
    var reps by mutableStateOf("1")
    /**
     * Fields are Compose state, so edits recompose readers; numbers stay as unparsed text.
     */
    var dist by mutableStateOf("")
    var byTime by mutableStateOf(false)
    var effort by mutableStateOf("Easy")
    var pace by mutableStateOf("")
    // ── recovery after this set ──────────────
    var recovery by mutableStateOf("")
    /**
     * Defaults to false, like byTime.
     */
    var recByTime by mutableStateOf(false)
}

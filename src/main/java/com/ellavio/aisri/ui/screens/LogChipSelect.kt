package com.ellavio.aisri.ui.screens

// A chip's onClick in LogChips: passes its option to onSelect.
internal class LogChipSelect(
    private val onSelect: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    /**
     * Each instance holds its own value, so a tap reports that chip's option.
     */
    override fun invoke() {
        onSelect(value)
    }
}

package com.ellavio.aisri.ui.screens

/**
 * Click handler for a single chip in a chip group: reports the chip's
 * option to [onToggle].
 */
class ChipToggleAction(
    private val onToggle: (String) -> Unit,
    private val option: String,
) : () -> Unit {
    /**
     * The option is fixed at construction, so every click reports the same value.
     */
    override fun invoke() {
        onToggle(option)
    }
}

package com.ellavio.aisri.ui.screens

/** Passes the tapped chip's option to [onSelect]. */
internal class ChipTapAction(private val onSelect: (String) -> Unit, private val option: String)
    : () -> Unit {
    /**
     * Every tap forwards the same option fixed at construction.
     */
    override fun invoke() {
        onSelect(option)
    }
}

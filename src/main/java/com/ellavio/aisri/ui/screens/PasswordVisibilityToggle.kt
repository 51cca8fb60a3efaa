package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Click handler for a password field's visibility button: flips [show].
 */
class PasswordVisibilityToggle(
    private val show: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each click inverts the current state, so two clicks restore it.
        show.value = !show.value
    }
}

package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.RowScope

/** Focuses the code field, ignoring focus failures, and shows the keyboard. */
private class WatchSetupFocusAndKeyboard(
    private val rowScope: RowScope,
    private val keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focus: androidx.compose.ui.focus.FocusRequester,
) : Function0<Unit> {
    override fun invoke() {
        // A focus failure is swallowed so the keyboard is still shown; a null keyboard is skipped.
        runCatching { focus.requestFocus() }
        keyboard?.show()
    }
}

/*
 * Adapts a dismiss callback into a no-argument function that forwards each call.
 */
package com.ellavio.aisri.ui.screens

internal class DismissUnitsDialogAction(
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
    }
}

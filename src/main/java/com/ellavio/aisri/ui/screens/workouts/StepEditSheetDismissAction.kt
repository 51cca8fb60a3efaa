/*
 * Function object that forwards each invocation to the wrapped onDismiss callback, adding no
 * state.
 */
package com.ellavio.aisri.ui.screens.workouts

// LAMBDA: StepEditSheet/dismiss-onClick
internal class StepEditSheetDismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}

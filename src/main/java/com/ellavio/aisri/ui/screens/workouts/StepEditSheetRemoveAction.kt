/*
 * Function object that forwards each invocation to the wrapped onRemove callback.
 */
package com.ellavio.aisri.ui.screens.workouts

// LAMBDA: StepEditSheet/remove-button
internal class StepEditSheetRemoveAction(private val onRemove: () -> Unit) : () -> Unit {
    override fun invoke() {
        onRemove()
    }
}

/*
 * Function object that forwards each invocation straight to the wrapped onEdit callback.
 */
package com.ellavio.aisri.ui.screens.workouts

// LAMBDA: BuilderStepCard/editable-onEdit
internal class BuilderStepCardEditAction(private val onEdit: () -> Unit) : () -> Unit {
    override fun invoke() {
        onEdit()
    }
}

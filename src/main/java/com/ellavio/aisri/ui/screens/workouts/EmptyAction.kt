package com.ellavio.aisri.ui.screens.workouts

/** Action that does nothing. */
internal object EmptyAction : () -> Unit {
    /**
     * Shared singleton for slots that need a click handler but no effect.
     */
    override fun invoke() { /* no-op */ }
}

package com.ellavio.aisri.ui.screens

/**
 * Handler that does nothing when invoked and holds no state.
 */
private object SquadScreenNoOp1 : () -> Unit {
    override fun invoke() { }
}

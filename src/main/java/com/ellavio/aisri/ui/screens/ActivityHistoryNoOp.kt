package com.ellavio.aisri.ui.screens

/**
 * A () -> Unit that does nothing when invoked.
 */
private object ActivityHistoryNoOp : () -> Unit {
    override fun invoke() {}
}

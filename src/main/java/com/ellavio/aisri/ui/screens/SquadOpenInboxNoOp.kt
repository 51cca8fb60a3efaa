/*
 * Callback that takes no arguments and has no effect.
 */
package com.ellavio.aisri.ui.screens

internal object SquadOpenInboxNoOp : () -> Unit {
    override fun invoke() { }
}

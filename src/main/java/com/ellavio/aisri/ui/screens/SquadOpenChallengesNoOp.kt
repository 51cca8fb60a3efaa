/*
 * Callback whose invoke has an empty body and does nothing.
 */
package com.ellavio.aisri.ui.screens

internal object SquadOpenChallengesNoOp : () -> Unit {
    override fun invoke() { }
}

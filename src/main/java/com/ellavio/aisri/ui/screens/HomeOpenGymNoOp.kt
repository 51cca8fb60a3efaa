/*
 * A () -> Unit callback whose invoke does nothing when called.
 */
package com.ellavio.aisri.ui.screens

internal object HomeOpenGymNoOp : () -> Unit {
    override fun invoke() { }
}

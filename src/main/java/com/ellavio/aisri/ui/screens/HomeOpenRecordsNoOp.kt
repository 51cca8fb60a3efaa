/*
 * Shared zero-argument callback whose invoke does nothing when it is called.
 */
package com.ellavio.aisri.ui.screens

internal object HomeOpenRecordsNoOp : Function0<Unit> {
    override fun invoke() {
    }
}

/*
 * Supplies a no-argument callback whose invocation does nothing at all.
 */
package com.ellavio.aisri.ui.screens

internal object ActivityHistoryUploadNoOp : () -> Unit {
    override fun invoke() {}
}

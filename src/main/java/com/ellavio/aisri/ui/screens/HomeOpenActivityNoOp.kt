/*
 * A (Long) -> Unit callback whose invoke ignores its argument and does nothing.
 */
package com.ellavio.aisri.ui.screens

internal object HomeOpenActivityNoOp : (Long) -> Unit {
    override fun invoke(value: Long) { }
}

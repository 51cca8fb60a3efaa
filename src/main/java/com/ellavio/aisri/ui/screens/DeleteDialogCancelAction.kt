/*
 * Turns a cancel handler into a callback that forwards each invocation.
 */
package com.ellavio.aisri.ui.screens

internal class DeleteDialogCancelAction(private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() { onCancel() }
}

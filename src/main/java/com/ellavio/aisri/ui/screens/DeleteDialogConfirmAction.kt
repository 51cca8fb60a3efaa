/*
 * Turns a confirm handler into a callback that forwards each invocation.
 */
package com.ellavio.aisri.ui.screens

internal class DeleteDialogConfirmAction(private val onConfirm: () -> Unit) : () -> Unit {
    override fun invoke() { onConfirm() }
}

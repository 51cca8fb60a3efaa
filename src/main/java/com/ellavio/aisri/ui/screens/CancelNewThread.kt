/*
 * Wraps the cancel callback as a function object that simply runs onCancel.
 */
package com.ellavio.aisri.ui.screens

internal class CancelNewThread(private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() = onCancel()
}

/*
 * Wraps a dismiss callback in a function object that forwards each call.
 */
package com.ellavio.aisri.ui.screens

private class RouteMapDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}

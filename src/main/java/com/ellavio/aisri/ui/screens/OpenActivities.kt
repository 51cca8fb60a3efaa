/*
 * Wraps onOpenActivities as a function object and forwards each call to it unchanged.
 */
package com.ellavio.aisri.ui.screens

internal class OpenActivities(
    private val onOpenActivities: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenActivities()
    }
}

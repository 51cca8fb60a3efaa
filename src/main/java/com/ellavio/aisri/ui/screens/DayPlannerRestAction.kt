/*
 * Callback that forwards a click unchanged to the rest handler it wraps.
 */
package com.ellavio.aisri.ui.screens

internal class DayPlannerRestAction(
    private val onRest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRest()
    }
}

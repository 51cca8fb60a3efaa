/*
 * Callback that sends the inverse of the strength state captured when it was built, so a click
 * flips it.
 */
package com.ellavio.aisri.ui.screens

internal class DayPlannerStrengthToggle(
    private val onStrength: (Boolean) -> Unit,
    private val sOn: Boolean,
) : () -> Unit {
    override fun invoke() {
        onStrength(!sOn)
    }
}

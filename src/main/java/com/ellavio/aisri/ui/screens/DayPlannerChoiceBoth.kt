/*
 * Callback that reports a day-planner choice with both flags set to true.
 */
package com.ellavio.aisri.ui.screens

internal class DayPlannerChoiceBoth(
    private val onChoice: (Boolean, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onChoice(true, true)
    }
}

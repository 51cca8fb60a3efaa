/*
 * Callback that reports a day-planner choice with only the first flag true.
 */
package com.ellavio.aisri.ui.screens

internal class DayPlannerChoiceOne(
    private val onChoice: (Boolean, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onChoice(true, false)
    }
}

package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Closes the add menu and opens the Day editor for this athlete via [CoachDaySel], on the selected
 * day, or today when the shown month is the current one, else on the 1st.
 */
internal class AthleteClick(
    private val athleteId: String,
    private val key: String,
    private val onEditDay: () -> Unit,
    private val addOpen: MutableState<Boolean>,
    private val selectedDay: MutableState<Int?>,
    private val year: MutableState<Int>,
    private val month: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        addOpen.value = false
        // A picked day wins; with none, today is used only when the shown year and month match
        // today, else day 1.
        val d = selectedDay.value ?: LocalDate.now().let { t ->
            if (t.year == year.value && t.monthValue == month.value) t.dayOfMonth else 1
        }
        CoachDaySel.athleteId = athleteId
        // Zero-padded year-month-day, so month 3 and day 7 become "-03-07".
        CoachDaySel.dateIso = "%04d-%02d-%02d".format(year.value, month.value, d)
        // Plan and completed entry are reset so the editor does not show values from an earlier
        // selection.
        CoachDaySel.plan = null
        CoachDaySel.completedId = null
        CoachDaySel.editable = true
        CoachDaySel.seed = key
        CoachDaySel.selfMode = false
        onEditDay()
    }
}

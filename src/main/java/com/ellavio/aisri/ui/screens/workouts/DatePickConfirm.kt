package com.ellavio.aisri.ui.screens.workouts

/** Confirm action of the date picker: closes it and schedules the template on the picked day (UTC). */
internal class DatePickConfirm(
    private val state: androidx.compose.material3.DatePickerState,
    private val pickDate: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val id: String,
    private val ctx: android.content.Context
) : () -> Unit {
    override fun invoke() {
        val ms = state.selectedDateMillis
        // Closes the picker even when nothing was picked.
        pickDate.value = false
        if (ms != null) {
            // The picker reports the day as UTC midnight, so converting at UTC keeps the picked
            // calendar day in any device zone.
            val date = java.time.Instant.ofEpochMilli(ms)
                .atZone(java.time.ZoneOffset.UTC).toLocalDate()
            scope.scheduleTemplate(busy, id, ctx, date.toString())
        }
    }
}

package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Click handler usable as () -> Unit; clears the add flag, then opens the builder seeded with a
 * date.
 */
internal class OpenBuilderOnClick(
    private val now: LocalDate,
    private val key: String,
    private val addOpenState: MutableState<Boolean>,
    private val selectedDateState: MutableState<LocalDate?>,
    private val yearState: MutableState<Int>,
    private val monthState: MutableState<Int>,
    private val onOpenBuilder: () -> Unit
) : () -> Unit {
    override fun invoke() {
        addOpenState.value = false

        // Without a selected date: today if the shown month is the current one, else the month's first day.
        val seed = selectedDateState.value
            ?: if (yearState.value == now.year && monthState.value == now.monthValue) {
                now
            } else {
                // LocalDate.of throws DateTimeException unless monthState holds 1 to 12 and
                // yearState is a valid year.
                LocalDate.of(yearState.value, monthState.value, 1)
            }

        openBuilder(
            onOpenBuilder,
            seed,
            key
        )
    }
}

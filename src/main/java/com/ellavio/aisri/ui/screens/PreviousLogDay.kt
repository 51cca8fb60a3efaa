package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import java.time.LocalDate

// Moves the strength log back one day.
internal class PreviousLogDay(private val day: MutableState<LocalDate>) : () -> Unit {
    override fun invoke() {
        // LocalDate rolls across month and year ends, e.g. Jan 1 becomes Dec 31.
        day.value = day.value.minusDays(1)
    }
}

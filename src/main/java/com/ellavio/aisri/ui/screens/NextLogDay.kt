package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import java.time.LocalDate

// Moves the strength log forward one day.
internal class NextLogDay(private val day: MutableState<LocalDate>) : () -> Unit {
    override fun invoke() {
        // LocalDate rolls across month ends, e.g. Jan 31 becomes Feb 1.
        day.value = day.value.plusDays(1)
    }
}

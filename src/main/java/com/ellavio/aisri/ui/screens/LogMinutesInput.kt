package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

// Keeps only digits, at most three of them.
internal class LogMinutesInput(private val minutes: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Filter runs before take: "1a2b34" gives "123", and non-digit input gives "".
        minutes.value = it.filter(Char::isDigit).take(3)
    }
}

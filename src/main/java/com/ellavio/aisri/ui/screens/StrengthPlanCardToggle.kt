package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the section [k], or closes it when it is already open. */
internal class StrengthPlanCardToggle(
    private val k: String,
    private val openState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Only one section is open at a time; choosing the open one again sets null.
        openState.value = if (openState.value == k) null else k
    }
}

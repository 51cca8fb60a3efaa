package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

// Picking the already selected RPE clears it; any other pick selects it.
internal class LogRpePick(private val rpe: MutableState<Int?>) : (String) -> Unit {
    override fun invoke(picked: String) {
        // picked must be numeric or toInt throws; tapping "7" twice clears it.
        rpe.value = if (rpe.value?.toString() != picked) picked.toInt() else null
    }
}

/*
 * Stores each received VDOT, including null, into vdotState, replacing the previous value.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Update vdotState from fetchVdot.
 */
internal class VdotUpdater(
    private val vdotState: MutableState<Double?>
) : (Double?) -> Unit {
    override fun invoke(v: Double?) {
        vdotState.value = v
    }
}

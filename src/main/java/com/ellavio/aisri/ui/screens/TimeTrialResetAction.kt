package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.PaceTableGroup

// Pick a distance by its label and clear any previous result.
internal class TimeTrialResetAction(
    private val label: String,
    private val distLabel: MutableState<String>,
    private val vdot: MutableState<Double?>,
    private val paceTable: MutableState<List<PaceTableGroup>?>,
    private val saved: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Implemented as a class so one instance can be passed wherever a () -> Unit callback is
     * expected.
     */
    override fun invoke() {
        distLabel.value = label
        // The old VDOT, pace table and saved flag belong to the previous distance.
        resetTimeTrial(vdot, paceTable, saved)
    }
}

/*
 * Passes the plan structure's kmHi to pickDistance, together with the captured scope, picking and
 * reload states and effective date.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.PlanStructure

private class WorkoutDetailPickMax(
    private val s: PlanStructure,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pickingKmState: androidx.compose.runtime.MutableState<Double?>,
    private val effDate: String,
    private val reloadKeyState: androidx.compose.runtime.MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // A null kmHi returns from invoke early, so pickDistance is never reached.
        pickDistance(scope, pickingKmState, effDate, reloadKeyState, s.kmHi ?: return, s)
    }
}

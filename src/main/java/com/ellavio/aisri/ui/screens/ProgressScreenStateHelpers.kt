/*
 * Each function is a one-line pass-through: readers return the holder's current value unchanged,
 * including null from nullable holders, and writers assign a new value to it. The functions share
 * no state, and each call touches only the holder passed in. Only the internal functions can be
 * called from other files in the module; the private ones are visible in this file alone.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.Dynamics
import com.ellavio.aisri.data.api.GoalProgress
import com.ellavio.aisri.data.api.LoadPoint
import com.ellavio.aisri.data.api.PersonalBest
import com.ellavio.aisri.data.api.RiskPoint

// Helpers that read and write the Compose state holders backing the progress screen's values,
// such as doubles, integers, strings, lists and API data objects.

private fun readDoubleState1(state: MutableState<Double?>): Double? = state.value

private fun readIntState1(state: MutableState<Int?>): Int? = state.value

private fun readStringState1(state: MutableState<String?>): String? = state.value

private fun readDoubleState2(state: MutableState<Double?>): Double? = state.value

private fun readIntState2(state: MutableState<Int?>): Int? = state.value

private fun readDoubleValue1(state: MutableState<Double>): Double = state.value

/**
 * Assigning to value is a Compose snapshot write, so composables that read this holder are
 * scheduled for recomposition.
 */
internal fun writeDoubleState1(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun readDoubleValue2(state: MutableState<Double>): Double = state.value

internal fun writeDoubleState2(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun readDoubleValue3(state: MutableState<Double>): Double = state.value

internal fun writeDoubleState3(state: MutableState<Double>, d: Double) {
    state.value = d
}

private fun readFloatListState1(state: MutableState<List<Float>?>): List<Float>? = state.value

private fun readLoadPointListState(state: MutableState<List<LoadPoint>?>): List<LoadPoint>? =
    state.value

private fun readRiskPointListState(state: MutableState<List<RiskPoint>?>): List<RiskPoint>? =
    state.value

internal fun readFloatListState2(state: MutableState<List<Float>?>): List<Float>? = state.value

private fun readBooleanListState(state: MutableState<List<Boolean>?>): List<Boolean>? = state.value

/**
 * When read during composition, the caller is subscribed to later changes of this holder; a null
 * result must be handled by the caller.
 */
internal fun readGoalProgressState(state: MutableState<GoalProgress?>): GoalProgress? = state.value

private fun readPersonalBestListState(state: MutableState<List<PersonalBest>?>): List<PersonalBest>? =
    state.value

private fun readBooleanState(state: MutableState<Boolean?>): Boolean? = state.value

private fun readDoubleState3(state: MutableState<Double?>): Double? = state.value

internal fun readDynamicsState(state: MutableState<Dynamics?>): Dynamics? = state.value

/*
 * Suspend action that converts the goal form's field states into seconds and a date with the same
 * helpers as the preview, then posts them with setGoal.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

/**
 * Saves the goal, then clears the saving flag and calls onSaved.
 */
internal class GoalSetupSaveCoroutine(
    private val onSaved: () -> Unit,
    private val raceState: MutableState<String>,
    private val hState: MutableState<String>,
    private val mState: MutableState<String>,
    private val sState: MutableState<String>,
    private val yyyyState: MutableState<String>,
    private val mmState: MutableState<String>,
    private val ddState: MutableState<String>,
    private val savingState: MutableState<Boolean>
) : suspend () -> Unit {
  override suspend fun invoke() {
    val token = Session.token
    if (token != null)  {
      val raceType = raceState.value
      val targetSeconds = targetSeconds(hState, mState, sState)
      val targetDate = targetDate(yyyyState, mmState, ddState)!!
      ApiClient.setGoal(token, raceType, targetSeconds, targetDate)
    }
    // Both steps also run without a token, when nothing is sent, so onSaved follows every
    // completed call.
    savingState.value = false
    onSaved()
  }
}

/*
 * Suspend action, run once per preview request, that reads the race, time and date field states,
 * turns them into seconds and a date through shared helpers, and publishes the server's
 * feasibility result into previewState.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.GoalProgress

/**
 * Fetches a feasibility preview for the entered race, target time and date,
 * then clears the checking flag.
 */
internal class GoalSetupPreviewCoroutine(
    private val raceState: MutableState<String>,
    private val hState: MutableState<String>,
    private val mState: MutableState<String>,
    private val sState: MutableState<String>,
    private val yyyyState: MutableState<String>,
    private val mmState: MutableState<String>,
    private val ddState: MutableState<String>,
    private val previewState: MutableState<GoalProgress?>,
    private val checkingState: MutableState<Boolean>
) : suspend () -> Unit {
  override suspend fun invoke() {
    val token = Session.token
    if (token != null)  {
      val raceType = raceState.value
      val targetSeconds = targetSeconds(hState, mState, sState)
      val targetDate = targetDate(yyyyState, mmState, ddState)!!
      val progress = ApiClient.previewFeasibility(token, raceType, targetSeconds, targetDate)
      previewState.value = progress
    }
    // This runs whether or not a token exists, so the checking indicator also ends when the user
    // is signed out and no preview is fetched.
    checkingState.value = false
  }
}

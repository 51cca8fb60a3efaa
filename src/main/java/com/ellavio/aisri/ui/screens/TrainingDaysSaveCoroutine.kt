/*
 * Suspend action that posts the day plan and reports the outcome through three UI states: the
 * saving flag, an ok flag and a message. A missing token produces a sign-in message without any
 * request, and an expired-auth exception only clears the saving flag.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.AuthExpiredException
import java.io.IOException

/**
 * Save the schedule and report the outcome; on success wait briefly, then call onSaved.
 */
internal class TrainingDaysSaveCoroutine(
    private val plan: SnapshotStateMap<String, Triple<Boolean, Boolean, Boolean>>,
    private val onSaved: () -> Unit,
    private val savingState: MutableState<Boolean>,
    private val savedOkState: MutableState<Boolean>,
    private val saveMsgState: MutableState<String>
) : suspend () -> Unit {
  override suspend fun invoke() {
    val token = Session.token
    if (token == null) {
      savingState.value = false
      savedOkState.value = false
      saveMsgState.value = "Please sign in again."
      return
    }

    try {
      val saveResult = ApiClient.setSchedule(token, plan.toMap())
      savingState.value = false

      saveResult.onSuccess {
      savedOkState.value = true
        saveMsgState.value = "Saved ✓"
      }

      saveResult.onFailure { e ->
        savedOkState.value = false
        // Connection errors get a fixed hint. Other errors show the exception's message, or a
        // generic retry text when that message is null or blank.
        val msg = if (e is IOException) "No connection — check your internet and try again." else e.message.orEmpty().takeIf { it.isNotBlank() } ?: "Couldn't save — try again."
        saveMsgState.value = msg
      }

      if (!saveResult.isSuccess) return

      // Only successes reach this point, and the 700 ms pause lets "Saved ✓" show before onSaved
      // runs.
      kotlinx.coroutines.delay(700L)
      onSaved()
    } catch (_: AuthExpiredException) {
      savingState.value = false
    }
  }
}

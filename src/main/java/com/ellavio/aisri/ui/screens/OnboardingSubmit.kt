/*
 * Turns the screen's selections into one request body, then stores it locally or sends it to the
 * server depending on whether a session token exists. Both branches reset submitting first. onDone
 * runs only after a stored or accepted submission, so a failed upload keeps the screen open with
 * an error.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.PendingIntake
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.INJURY_TAGS
import com.ellavio.aisri.data.api.IntakeAnswers

/**
 * Encodes the onboarding answers into [IntakeAnswers] and submits them.
 * Without a session the answers are kept in [PendingIntake] instead.
 */
suspend fun onboardingSubmit(
    onDone: () -> Unit,
    experience: MutableState<Set<String>>,
    goal: MutableState<Set<String>>,
    runningDays: MutableState<List<String>>,
    strengthDays: MutableState<List<String>>,
    injuryTags: MutableState<Set<String>>,
    injuryNotes: MutableState<String>,
    medicalCleared: MutableState<Boolean>,
    clearedBy: MutableState<String>,
    clearedDate: MutableState<String>,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String>,
) {
    // Single-select sets are read with firstOrNull, so an empty or unmatched experience gives
    // "3to12m" and an unmatched goal gives null. Injury tags keep INJURY_TAGS order and drop
    // unknown selections. Clearance details are sent only when cleared.
    val answers = IntakeAnswers(
        runningHistory = when (experience.value.firstOrNull()) { // single-select
            "Advanced" -> "gt3y"; "Beginner", "New to running" -> "lt3m"; else -> "3to12m"
        },
        goal = when (goal.value.firstOrNull()) {
            "First 5K" -> "5k"; "Sub-2h Half" -> "half_marathon"; "Marathon" -> "marathon"; else -> null
        },
        runningDays = runningDays.value, strengthDays = strengthDays.value,
        injuryTags = INJURY_TAGS.map { it.first }.filter { it in injuryTags.value },
        currentInjuries = injuryNotes.value,
        medicalCleared = medicalCleared.value,
        medicalClearedBy = if (medicalCleared.value) clearedBy.value else null,
        medicalClearedDate = if (medicalCleared.value) clearedDate.value else null
    )
    // No session yet: hold the answers locally and proceed; they are
    // synced on the next sign-in (PendingIntake.onSignedIn).
    val token = Session.token
    if (token == null) {
        PendingIntake.save(answers)
        submitting.value = false
        onDone()
        return
    }
    // runCatching catches any thrown failure, so the reset below runs either way.
    val result = runCatching { ApiClient.submitIntake(token, answers) }
    submitting.value = false
    result.onFailure { e ->
        submitError.value = "Couldn't save your answers (${e.message ?: "network error"}). " +
            "Tap Start training to try again."
    }.onSuccess {
        // PendingIntake is cleared only after the server accepts the answers, so a failed upload
        // leaves it untouched.
        PendingIntake.clear()
        onDone()
    }
}

package com.ellavio.aisri.data.api

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// The goal post is a best-effort side effect; its failure is ignored.
internal suspend fun CoroutineScope.submitIntakeIo(answers: IntakeAnswers, token: String) {
    // Unwrapped: an intake failure propagates and the goal post never runs.
    ApiClient.request("POST", "/profile/intake", ApiClient.intakeBody(answers), token)
    val raceType = answers.goal
    // Blank or "none" goals post nothing.
    if (raceType != null && raceType.isNotBlank() && raceType != "none") {
        runCatching {
            ApiClient.request(
                "POST", "/profile/goals",
                JSONObject().put("race_type", raceType), token
            )
        }
    }
}

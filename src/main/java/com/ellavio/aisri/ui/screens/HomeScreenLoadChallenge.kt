package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Challenge

/** Next step from active goals: first joined challenge not yet completed. */
internal suspend fun loadChallenge(
    tok: String,
    challengeState: MutableState<Challenge?>
) {
    // Any failure is swallowed and the previous challenge stays shown.
    runCatching {
        val list = ApiClient.challenges(tok)
        val active =
            list
                .firstOrNull {
                    it.joined && !it.myCompleted
                }
        // Null when nothing matches, clearing an earlier challenge; list order picks the winner.
        challengeState.value = active
    }
}

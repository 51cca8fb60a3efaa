/*
 * Joins one challenge from the list and, on success, replaces only that item with the server's
 * join result; a failure leaves the list as it was.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Challenge

internal suspend fun challengesJoin(
    token: String,
    challenge: Challenge,
    items: MutableState<List<Challenge>?>,
    joiningId: MutableState<String?>,
) {
    runCatching { ApiClient.joinChallenge(token, challenge.id) }.onSuccess { r ->
        items.value = items.value?.map {
            if (it.id != challenge.id) {
                it
            } else {
                it.copy(
                    joined = r.joined,
                    myProgress = r.myProgress,
                    myCompleted = r.myCompleted,
                    participantCount = if (r.created) it.participantCount + 1 else it.participantCount,
                )
            }
        }
    }
    joiningId.value = null
}

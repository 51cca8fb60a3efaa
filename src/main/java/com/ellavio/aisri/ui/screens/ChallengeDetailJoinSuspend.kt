/*
 * Runs the join request and swallows any exception from it, then clears joining and increments
 * reloadKey in either case.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Challenge

internal suspend fun challengeDetailJoin(
    token: String,
    c: Challenge,
    joining: MutableState<Boolean>,
    reloadKey: MutableState<Int>,
) {
    runCatching { ApiClient.joinChallenge(token, c.id) }
    joining.value = false
    reloadKey.value = reloadKey.value + 1
}

/*
 * Click handler object that sets the joining flag, then launches challengeDetailJoin in the given
 * scope for one challenge.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.Challenge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChallengeDetailJoinClick(
    private val scope: CoroutineScope,
    private val joining: MutableState<Boolean>,
    private val c: Challenge,
    private val reloadKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Without a session token the click does nothing and joining stays unchanged.
        val token = Session.token ?: return
        joining.value = true
        scope.launch { challengeDetailJoin(token, c, joining, reloadKey) }
    }
}

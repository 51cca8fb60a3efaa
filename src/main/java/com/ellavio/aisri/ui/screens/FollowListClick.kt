/*
 * Handles a follow-list click: it flips the following state at once and launches
 * FollowListFollowToggle to confirm it or restore it.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.AthleteRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowListClick(
    private val scope: CoroutineScope,
    private val followingState: MutableState<Boolean>,
    private val ref: AthleteRef,
) : () -> Unit {
    override fun invoke() {
        // prev must be read before the flip, because it is the value the toggle restores when
        // there is no session.
        val prev = followingState.value; followingState.value = !followingState.value
        scope.launch { FollowListFollowToggle(prev, ref, followingState)() }
    }
}

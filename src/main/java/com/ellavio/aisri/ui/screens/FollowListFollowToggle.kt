/*
 * Completes a follow-list toggle by sending the follow request and writing the server's following
 * flag, r.first, into the shared state.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.AthleteRef

internal class FollowListFollowToggle(
    private val prev: Boolean,
    private val ref: AthleteRef,
    private val followingState: MutableState<Boolean>,
) {
    /**
     * Runs after FollowListClick has already flipped followingState, so prev is the value shown
     * before the click.
     */
    suspend operator fun invoke() {
        val r = Session.token?.let { ApiClient.followAthlete(it, ref.userId) }
        // Without a session the optimistic toggle is rolled back.
        if (r != null) followingState.value = r.first else followingState.value = prev
    }
}

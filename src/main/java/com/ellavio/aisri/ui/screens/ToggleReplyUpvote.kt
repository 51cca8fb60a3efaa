/*
 * Upvote handler for a reply. It toggles the upvote in ForumStore by thread id and reply id, then
 * bumps the refresh tick.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.ForumReply
import com.ellavio.aisri.data.ForumStore
import com.ellavio.aisri.data.ForumThread

internal class ToggleReplyUpvote(
    private val thread: ForumThread,
    private val reply: ForumReply,
    private val refreshTickState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        ForumStore.toggleUpvoteReply(thread.id, reply.id)
        // Raising the tick by one, for example from 4 to 5, changes observed state, so composables
        // reading it recompose.
        setRefreshTick(refreshTickState, getRefreshTick(refreshTickState) + 1)
    }
}

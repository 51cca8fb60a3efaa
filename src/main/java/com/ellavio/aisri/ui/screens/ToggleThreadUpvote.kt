/*
 * Upvote handler for a thread that toggles its upvote in ForumStore by id. It then adds one to the
 * refresh tick so views reading the tick recompose.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.ForumStore
import com.ellavio.aisri.data.ForumThread

internal class ToggleThreadUpvote(private val thread: ForumThread, private val refreshTickState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        ForumStore.toggleUpvoteThread(thread.id)
        setRefreshTick(refreshTickState, getRefreshTick(refreshTickState) + 1)
    }
}

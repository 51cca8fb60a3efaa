/*
 * Deletes one comment from a feed item as a no-argument callback. Every entry with the matching id
 * leaves the shared list state at once, and a coroutine then makes the server call, so the local
 * removal holds whatever that call does.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityCommentItem
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.GroupFeedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteSquadComment(
    private val scope: CoroutineScope,
    private val commentsState: MutableState<List<ActivityCommentItem>>,
    private val comment: ActivityCommentItem,
    private val item: GroupFeedItem,
) : () -> Unit {
    override fun invoke() {
        // Remove the comment locally first, then delete it on the server.
        commentsState.value = commentsState.value.filterNot { it.id == comment.id }
        scope.launch {
            // With no session token the coroutine ends here, and the comment stays removed on
            // screen only.
            val t = Session.token ?: return@launch
            ApiClient.deleteActivityComment(t, item.activityId, comment.id)
        }
    }
}

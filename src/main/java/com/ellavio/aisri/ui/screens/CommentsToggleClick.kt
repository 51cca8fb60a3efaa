/*
 * Opens or closes a post's comment section on each click, and on opening launches LoadPostComments
 * to fill the shared comment list state from the server.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.FeedPost
import com.ellavio.aisri.data.api.PostComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CommentsToggleClick(
    private val scope: CoroutineScope,
    private val openState: MutableState<Boolean>,
    private val commentsState: MutableState<List<PostComment>>,
    private val post: FeedPost,
) : () -> Unit {
    override fun invoke() {
        // The list is only empty before a load or after an empty server result, so a post with no
        // comments is fetched again on every opening.
        openState.value = !openState.value
        // Comments are fetched only the first time the section is opened.
        if (openState.value && commentsState.value.isEmpty()) scope.launch { LoadPostComments(post, commentsState)() }
    }
}

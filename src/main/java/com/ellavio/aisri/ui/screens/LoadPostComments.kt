/*
 * Fetches a post's comments with the session token and replaces the shared list state with the
 * result.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.FeedPost
import com.ellavio.aisri.data.api.PostComment

internal class LoadPostComments(
    private val post: FeedPost,
    private val commentsState: MutableState<List<PostComment>>,
) {
    suspend operator fun invoke() {
        // Without a token, nothing is fetched and the current list stays as it is.
        Session.token?.let { commentsState.value = ApiClient.postComments(it, post.id) }
    }
}

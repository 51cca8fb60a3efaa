/*
 * Submits the post composer as a no-argument callback. It raises the posting flag, creates the
 * post in a coroutine, then lowers the flag. Only a created post goes to onPosted and clears the
 * text, photo and sport states; otherwise the draft stays as it was.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.FeedPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PostComposerSubmit(
    private val scope: CoroutineScope,
    private val postingState: MutableState<Boolean>,
    private val onPosted: (FeedPost) -> Unit,
    private val textState: MutableState<String>,
    private val photoState: MutableState<String?>,
    private val sportState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        postingState.value = true
        scope.launch {
            val t = Session.token
            val created = if (t == null) {
                null
            } else {
                ApiClient.createPost(
                    t,
                    textState.value.ifBlank { null },
                    photoState.value,
                    sportState.value,
                    null,
                )
            }
            // Lowered before the result is checked, so a null result still ends posting.
            postingState.value = false
            if (created != null) {
                onPosted(created)
                textState.value = ""
                photoState.value = null
                sportState.value = null
            }
        }
    }
}

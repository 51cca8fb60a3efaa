package com.ellavio.aisri.data.api

/** DELETE /feed/posts/[postId]/comments/[commentId] → Boolean; returns false on any
 *  failure. */
internal fun deletePostCommentBlock(postId: String, commentId: String, token: String): Boolean {
    return try {
        // Only completion matters; the response body is discarded without parsing.
        ApiClient.request("DELETE", "/feed/posts/$postId/comments/$commentId", null, token)
        true
    } catch (_: Throwable) {
        false
    }
}

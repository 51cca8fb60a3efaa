package com.ellavio.aisri.data.api

/** DELETE /profile/activities/[activityId]/comments/[commentId] → Boolean; returns false on
 *  any failure. */
internal fun deleteActivityCommentBlock(activityId: Long, commentId: String, token: String): Boolean {
    return try {
        // Catching Throwable also covers AuthExpiredException, so an expired session shows only as
        // false.
        ApiClient.request("DELETE", "/profile/activities/$activityId/comments/$commentId", null, token)
        true
    } catch (_: Throwable) {
        false
    }
}

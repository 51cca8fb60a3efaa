/*
 * Bundles an activity's kudos count, whether the user gave a kudo, and its comments.
 */
package com.ellavio.aisri.data.api

data class ActivitySocial(
    val kudosCount: Int,
    val myKudo: Boolean,
    val comments: List<ActivityCommentItem>,
)

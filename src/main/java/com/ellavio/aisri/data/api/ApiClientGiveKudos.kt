/*
 * Posts an empty body to give kudos; returns true unless the request throws.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun ApiClient.giveKudosIo(activityId: Long, token: String): Boolean = runCatching {
    request(
        "POST", "/profile/activities/$activityId/kudos",
        JSONObject(), token
    )
}.isSuccess

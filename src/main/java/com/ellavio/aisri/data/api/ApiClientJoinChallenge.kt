/*
 * Joins the challenge with this id; absent fields default to joined true, created false, progress
 * 0 and completed false.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun joinChallengeIo(id: String, token: String): ChallengeJoinResult {
    val j = JSONObject(ApiClient.request("POST", "/challenges/$id/join", JSONObject(), token))
    return ChallengeJoinResult(j.optBoolean("joined", true), j.optBoolean("created", false), j.optDouble("my_progress", 0.0), j.optBoolean("my_completed", false))
}

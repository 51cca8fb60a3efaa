/*
 * Fetches one challenge by id on the IO dispatcher, parses the challenge fields with
 * parseChallenge on the whole response object, and builds the leaderboard rows in server order.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Challenge detail + leaderboard. */
suspend fun ApiClient.challengeDetailIo(id: String, token: String): ChallengeDetail = withContext(Dispatchers.IO) {
    val o = JSONObject(ApiClient.request("GET", "/challenges/$id", null, token))
    val board = mutableListOf<ChallengeLeaderRow>()
    val arr = o.optJSONArray("leaderboard")
    // A missing "leaderboard" array leaves the board empty; unlike the coach fetches, nothing here
    // catches errors, so a malformed body throws from the JSONObject constructor.
    if (arr != null) for (i in 0 until arr.length()) {
        val r = arr.getJSONObject(i)
        board.add(ChallengeLeaderRow(
            rank = r.optInt("rank"), athleteId = r.optString("athlete_id"), name = r.optString("name"),
            avatarUrl = r.optStringOrNull("avatar_url"), progressValue = r.optDouble("progress_value", 0.0),
            completed = r.optBoolean("completed", false), isMe = r.optBoolean("is_me", false),
        ))
    }
    ChallengeDetail(challenge = ApiClient.parseChallenge(o), leaderboard = board, leaderboardBasis = o.optStringOrNull("leaderboard_basis"))
}

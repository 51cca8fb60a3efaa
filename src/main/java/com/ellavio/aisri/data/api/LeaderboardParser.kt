/*
 * Parses a raw leaderboard JSON string into a Leaderboard. Each element of entries and the
 * optional my_rank object go through the same entry parser, so both produce the same LeaderEntry
 * shape. As a (String) -> Leaderboard function object, it can be passed wherever such a parser
 * function is taken.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal object LeaderboardParser : (String) -> Leaderboard {
    override fun invoke(raw: String): Leaderboard {
        val json = JSONObject(raw)
        val entries = mutableListOf<LeaderEntry>()
        val entriesJson = json.optJSONArray("entries")
        // A missing entries array leaves the list empty while the rest of the board is still
        // built.
        if (entriesJson != null) {
            for (index in 0 until entriesJson.length()) {
                entries += parseEntry(entriesJson.getJSONObject(index))
            }
        }
        return Leaderboard(
            periodLabel = json.optString("period_label"),
            totalAthletes = json.optInt("total_athletes"),
            entries = entries,
            myRank = json.optJSONObject("my_rank")?.let(::parseEntry),
        )
    }

    /**
     * Missing rank, activity count and total_km fall back to 0 or 0.0, while score, band and
     * avatar go through the nullable helpers.
     */
    private fun parseEntry(json: JSONObject) = LeaderEntry(
        rank = json.optInt("rank"),
        name = json.optString("display_name"),
        isMe = json.optBoolean("is_me", false),
        totalKm = json.optDouble("total_km", 0.0),
        activities = json.optInt("num_activities"),
        disciplineScore = json.optIntOrNull("discipline_score"),
        disciplineBand = json.optStringOrNull("discipline_band"),
        avatarUrl = json.optStringOrNull("avatar_url"),
    )
}

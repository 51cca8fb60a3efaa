/*
 * Turns a raw /profile JSON body into a UserProfile in one pass. The top-level object supplies the
 * identity, connection flags and follow counts, and a nested stats object becomes ProfileStats
 * when it is present.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Parses the /profile response into a [UserProfile]. */
internal object ProfileParser : (String) -> UserProfile {
    override fun invoke(raw: String): UserProfile {
        // Malformed JSON makes this constructor throw, and nothing here catches it, so the
        // exception reaches the caller.
        val r = JSONObject(raw)
        // A missing stats field gives null here, so stats stays null instead of holding a
        // zero-filled ProfileStats.
        val s = r.optJSONObject("stats")
        return UserProfile(
            id = r.optString("id"),
            email = r.optString("email"),
            displayName = optStringOrNull(r, "display_name"),
            role = optStringOrNull(r, "role"),
            age = optIntOrNull(r, "age"),
            weeklyMileageKm = optDoubleOrNull(r, "weekly_mileage_km"),
            stravaConnected = r.optBoolean("strava_connected"),
            garminConnected = r.optBoolean("garmin_connected"),
            suuntoConnected = r.optBoolean("suunto_connected"),
            corosConnected = r.optBoolean("coros_connected"),
            stats = s?.let {
                // Absent numbers fall back to zero, so {"lifetime_km": 12.5} gives thisYearKm 0.0,
                // lifetimeKm 12.5 and totalActivities 0.
                ProfileStats(
                    thisYearKm = it.optDouble("this_year_km", 0.0),
                    lifetimeKm = it.optDouble("lifetime_km", 0.0),
                    totalActivities = it.optInt("total_activities", 0),
                )
            },
            bio = optStringOrNull(r, "bio"),
            avatarUrl = optStringOrNull(r, "avatar_url"),
            runningLevel = optStringOrNull(r, "running_level"),
            coachingTone = optStringOrNull(r, "coaching_tone"),
            followersCount = r.optInt("followers_count", 0),
            followingCount = r.optInt("following_count", 0),
            isFollowing = r.optBoolean("is_following", false),
        )
    }
}

package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.WatchPairLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Suspend functions — callers must invoke from a coroutine.
object ApiClient {

    suspend fun updateProfile(bio: String?, avatarUrl: String?, token: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
        // A null argument leaves its key out of the body instead of sending JSON null.
        bio?.let { body.put("bio", it) }
        avatarUrl?.let { body.put("avatar_url", it) }
        // Any failure of any type becomes false, so the caller cannot tell an expired token from a
        // network error.
        try {
            request("PUT", "/profile", body, token)
            true
        } catch (e: Throwable) {
            false
        }
    }

    suspend fun updateTrainingPrefs(
        weeklyMileageKm: Int?,
        runningLevel: String?,
        coachingTone: String?,
        token: String
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
        weeklyMileageKm?.let { body.put("weekly_mileage_km", it) }
        runningLevel?.let { body.put("running_level", it) }
        coachingTone?.let { body.put("coaching_tone", it) }
        try {
            // This uses the same endpoint as updateProfile, with only the non-null training fields
            // in the body.
            request("PUT", "/profile", body, token)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Calls a POST unlink endpoint and maps the status code and response text to a
     * [WatchUnlinkResult]. [AuthExpiredException] is rethrown; any other failure of the request
     * itself yields [WatchUnlinkResult.NoConnection].
     */
    suspend fun unlinkCall(path: String, token: String, all: Boolean): WatchUnlinkResult = withContext(Dispatchers.IO) {
        val (code, text) = try {
            requestOnce("POST", path, JSONObject(), token)
        } catch (e: AuthExpiredException) {
            // Rethrown before the general catch so an expired token is not reported as
            // NoConnection.
            throw e
        } catch (e: Exception) {
            return@withContext WatchUnlinkResult.NoConnection
        }
        WatchPairLogic.unlinkOutcome(code, text, all)
    }

    /**
     * This week's top movers. A transport or parse failure of the request returns an empty list.
     */
    suspend fun topMovers(token: String): List<TopMover> = withContext(Dispatchers.IO) {
        val response = runCatching {
            JSONObject(request("GET", "/community/top-movers", null, token))
        }.getOrNull() ?: return@withContext emptyList()
        val arr = response.optJSONArray("movers")
        buildList {
            // A response without "movers" gives an empty list, the same as a failed request.
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                // Item parsing runs outside runCatching, so an element that is not a JSON object
                // throws instead of yielding an empty list.
                val item = arr.getJSONObject(i)
                // A missing vdot_delta becomes 0.0, while a missing vdot stays null.
                add(
                    TopMover(
                        athleteId = item.optString("athlete_id"),
                        name = item.optString("name"),
                        avatarUrl = item.optStringOrNull("avatar_url"),
                        country = item.optStringOrNull("country"),
                        vdot = item.optDoubleOrNull("vdot"),
                        vdotDelta = item.optDouble("vdot_delta", 0.0)
                    )
                )
            }
        }
    }

    // Patches a saved workout and returns the updated WorkoutTemplate. The response is read from
    // its "workout" field, or from the top-level object if that field is absent.
    suspend fun updateWorkout(id: String, body: JSONObject, token: String): WorkoutTemplate = withContext(Dispatchers.IO) {
        // Unlike the calls above, failures here are not caught and reach the caller.
        val json = JSONObject(request("PATCH", "/workouts/$id", body, token))
        val nested = json.optJSONObject("workout")
        WorkoutTemplate.fromJson(nested ?: json)
    }

}

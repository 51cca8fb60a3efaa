package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DELETE /coach/athletes/{athlete_id}/plan/{date} — delete a coach's plan
 * for one athlete+date.
 *
 * Returns true when the request succeeds, false on any error.
 */
suspend fun coachClearAthletePlanIo(athleteId: String, date: String, token: String): Boolean = withContext(Dispatchers.IO) {
    // The response body is ignored. Success means only that the request returned without throwing.
    runCatching {
        ApiClient.request("DELETE", "/coach/athletes/$athleteId/plan/$date", null, token)
        true
    }.getOrDefault(false)
}

package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

    /** Estimates VDOT and the pace table from a distance and a finishing time. */
    internal suspend fun vdotCalcIo(distanceM: Int, timeS: Int, token: String): Pair<Double, List<PaceTableGroup>>? = withContext(Dispatchers.IO) {
        // A failed request or bad JSON gives null, the same result as a reply without "vdot", so
        // callers cannot tell the two apart.
        val j = runCatching {
            JSONObject(ApiClient.request("POST", "/profile/vdot-calc", JSONObject().put("distance_m", distanceM).put("time_s", timeS), token))
        }.getOrNull() ?: return@withContext null
        (j.optDoubleOrNull("vdot") ?: return@withContext null) to ApiClient.parsePaceTable(j)
    }

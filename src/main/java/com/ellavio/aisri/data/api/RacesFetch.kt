/*
 * Fetches /races and maps each element of its races array through ApiClient.parseRace, keeping the
 * response order; a missing array yields an empty list.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Fetches the races list from /races. */
internal class RacesFetch(private val token: String) : () -> List<Race> {
    override fun invoke(): List<Race> {
        val arr = JSONObject(ApiClient.request("GET", "/races", null, token)).optJSONArray("races")
        return buildList {
            if (arr != null) for (i in 0 until arr.length()) add(ApiClient.parseRace(arr.getJSONObject(i)))
        }
    }
}

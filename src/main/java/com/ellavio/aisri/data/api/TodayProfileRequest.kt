package com.ellavio.aisri.data.api

// Fetches the raw /profile/today response.
internal class TodayProfileRequest(private val token: String) : () -> String {
    /**
     * GET sends no body; any exception from the request propagates to the caller.
     */
    override fun invoke(): String = ApiClient.request("GET", "/profile/today", null, token)
}

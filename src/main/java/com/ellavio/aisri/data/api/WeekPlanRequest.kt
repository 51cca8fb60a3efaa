package com.ellavio.aisri.data.api

/** Fetches the raw week-plan JSON. */
internal class WeekPlanRequest(private val token: String) : () -> String {
    /**
     * Returns the raw body, leaving parsing to the caller, such as WeekPlanParser.
     */
    override fun invoke() = ApiClient.request("GET", "/profile/week-plan", token = token)
}

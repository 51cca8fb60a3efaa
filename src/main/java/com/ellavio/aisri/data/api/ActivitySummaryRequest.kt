/*
 * A callable that returns the raw activity-summary body, fetched with the stored token.
 */
package com.ellavio.aisri.data.api

internal class ActivitySummaryRequest(private val token: String) : () -> String {
    override fun invoke() =
        ApiClient.request("GET", "/profile/activity-summary", null, token)


}

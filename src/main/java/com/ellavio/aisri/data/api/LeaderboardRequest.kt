/*
 * Captures a path and token so a GET of that path can run later with no arguments.
 */
package com.ellavio.aisri.data.api

internal class LeaderboardRequest(
    private val path: String,
    private val token: String,
) : () -> String {
    override fun invoke(): String = ApiClient.request("GET", path, null, token)
}

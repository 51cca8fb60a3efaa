/*
 * Holds a path and token and GETs that path's raw body each time it is invoked.
 */
package com.ellavio.aisri.data.api

internal class WorkoutListRequest(
    private val path: String,
    private val token: String,
) : () -> String {
    override fun invoke(): String = ApiClient.request("GET", path, null, token)
}

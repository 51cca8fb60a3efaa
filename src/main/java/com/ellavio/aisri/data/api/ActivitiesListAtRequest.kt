package com.ellavio.aisri.data.api

/** Fetches an activities-list page from the server. */
class ActivitiesListAtRequest(private val path: String, private val token: String) : () -> String {
    /**
     * Returns the raw response body unparsed.
     */
    override fun invoke(): String = ApiClient.request("GET", path, token = token)
}

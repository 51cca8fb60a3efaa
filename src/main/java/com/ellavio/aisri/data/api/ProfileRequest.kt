package com.ellavio.aisri.data.api

/** Fetches the raw /profile response body. */
internal class ProfileRequest(private val token: String) : () -> String {
    /**
     * Errors from ApiClient.request propagate to the caller, because nothing is caught here.
     */
    override fun invoke(): String = ApiClient.request("GET", "/profile", null, token)
}

/*
 * A deferred GET of /profile/aisri/daily that returns the raw body text.
 */
package com.ellavio.aisri.data.api

class RecoveryRequest(private val token: String) : () -> String {
    override fun invoke() = ApiClient.request("GET", "/profile/aisri/daily", null, token)
}

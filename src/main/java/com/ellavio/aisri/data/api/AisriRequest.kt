/*
 * A callable that returns the raw AISRI report body, fetched with the stored token.
 */
package com.ellavio.aisri.data.api

internal class AisriRequest(private val token: String) : () -> String {
    override fun invoke() =
        ApiClient.request("GET", "/profile/aisri", null, token)

}

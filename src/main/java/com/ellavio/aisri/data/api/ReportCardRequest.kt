/*
 * A deferred GET of the report card for the given period, returning raw body text.
 */
package com.ellavio.aisri.data.api

class ReportCardRequest(private val period: String, private val token: String) : () -> String {
    override fun invoke() =
        ApiClient.request("GET", "/profile/report-card?period=$period", null, token)
}

/*
 * Sends a GET for coach report cards with the stored token and returns the raw response text.
 */
package com.ellavio.aisri.data.api

internal class CoachReportCardsRequest(private val token: String) {
    operator fun invoke(): String = ApiClient.request("GET", "/coach/report-cards", null, token)
}

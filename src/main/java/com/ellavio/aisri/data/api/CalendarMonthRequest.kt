package com.ellavio.aisri.data.api

/** Fetches the raw month response for [path]. */
class CalendarMonthRequest(private val path: String, private val token: String) : () -> String {
    /**
     * No dispatcher switch happens here, so the caller picks the thread.
     */
    override fun invoke(): String = ApiClient.request("GET", path, null, token)
}

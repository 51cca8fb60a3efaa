/*
 * Loads calendar activities for the current month and the months before it, newest first, `months`
 * months in all. With a callback set, a cache-only pass reports what ApiCache holds, and then a
 * server pass requests every month and returns that list.
 */
package com.ellavio.aisri.data.api

import java.time.LocalDate

/**
 * Month walk for the recent-activities list. Cached months are reported first through [onCached],
 * then every month is fetched again from the server.
 */
class ActivitiesFetcher(
    private val onCached: ((List<CalendarActivity>) -> Unit)?,
    private val months: Int,
    private val token: String,
) {
    suspend operator fun invoke(): List<CalendarActivity> {
        onCached?.let { cb ->
            var month = LocalDate.now()
            val cached = buildList {
                repeat(months) {
                    ApiCache.get(monthPath(month))?.let { ApiClient.appendCalendarActivities(it, this) }
                    month = month.minusMonths(1)
                }
            }
            // The callback is only called when some month was cached, so it never receives an
            // empty list.
            if (cached.isNotEmpty()) cb(cached)
        }
        val res = ArrayList<CalendarActivity>()
        var month = LocalDate.now()
        repeat(months) {
            // Requests run one after another, and nothing here catches a thrown error, so it
            // leaves invoke.
            ApiClient.appendCalendarActivities(ApiClient.request("GET", monthPath(month), token = token), res)
            month = month.minusMonths(1)
        }
        return res
    }

    private fun monthPath(m: LocalDate) = "/profile/calendar?year=${m.year}&month=${m.monthValue}&plan=false"
}

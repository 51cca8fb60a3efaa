/*
 * Starts a batch of API requests at the same time when a session token exists, and discards each
 * result and any exception they throw. A volatile flag stops another call from starting a batch
 * while one is in progress. The flag is cleared in finally whether the batch finishes or is
 * cancelled.
 */
package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.Session
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object Prefetch {
    @Volatile private var running = false

    /** Fetches the app's main data in parallel; individual failures are ignored. */
    suspend fun warm() {
        // Without a token this returns before the flag is touched.
        val token = Session.token ?: return
        if (running) return
        running = true
        try {
            // coroutineScope returns only after every launched child ends, so running stays true
            // until all requests finish.
            coroutineScope {
                launch { runCatching { ApiClient.profile(token) } }
                launch { runCatching { ApiClient.aisri(token) } }
                launch { runCatching { ApiClient.today(token) } }
                launch { runCatching { ApiClient.weekPlan(token) } }
                launch { runCatching { ApiClient.recovery(token) } }
                launch { runCatching { ApiClient.leaderboard(token, "weekly",  "distance") } }
                launch { runCatching { ApiClient.leaderboard(token, "monthly", "distance") } }
                launch { runCatching { ApiClient.activitySummary(token) } }
                launch { runCatching { ApiClient.activitiesList(token, 120) } }
                launch { runCatching { ApiClient.activities(token, 13) } }
                // Calendar: current month and its two neighbours.
                val now = LocalDate.now()
                launch { runCatching { ApiClient.calendarMonth(token, now.year, now.monthValue, true) } }
                // minusMonths and plusMonths carry into the year, so month 1 gives month 12 of the
                // previous year as prev.
                val prev = now.minusMonths(1); val next = now.plusMonths(1)
                launch { runCatching { ApiClient.calendarMonth(token, prev.year, prev.monthValue, false) } }
                launch { runCatching { ApiClient.calendarMonth(token, next.year, next.monthValue, false) } }
            }
        } finally {
            running = false
        }
    }
}

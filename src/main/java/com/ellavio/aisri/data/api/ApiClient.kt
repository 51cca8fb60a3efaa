/*
 * Wraps the app's backend HTTP API in a singleton whose suspend functions move work onto
 * Dispatchers.IO and either call the blocking request/requestOnce helpers directly or hand off to
 * per-endpoint helper functions. request sends JSON with an optional bearer token and retries once
 * after a short pause, except on a 401. It stores each successful GET body in ApiCache and, when a
 * GET still fails, returns a cached body that passes cacheStillValid. cacheFirst builds on this by
 * handing a parsed cached body to an optional callback before returning the parsed network result.
 * A 401 from either request helper fires AuthEvents.fireExpired and throws AuthExpiredException.
 * The parse helpers map JSON to model objects with defaults for missing fields, and parseCalendar
 * also writes weekly targets into the shared weekTargets map.
 */
package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.AppRelease
import com.ellavio.aisri.data.HealthDailySummary
import com.ellavio.aisri.data.WatchPairLogic
import com.ellavio.aisri.data.WorkoutDayLogic
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Suspend functions — callers must invoke from a coroutine.
/** Thin HTTP client for the backend. */
object ApiClient {

    /**
     * Only non-null arguments become keys, so passing null for a field leaves it out of the PUT
     * body; with both null the body is an empty JSON object. Every failure is caught as Throwable
     * and reported as false. That includes AuthExpiredException, after request has already
     * announced the expiry through AuthEvents.
     */
    suspend fun updateProfileIo(bio: String?, avatarUrl: String?, token: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
        bio?.let { body.put("bio", it) }
        avatarUrl?.let { body.put("avatar_url", it) }
        try {
            request("PUT", "/profile", body, token)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Follows the same pattern as updateProfileIo against the same PUT /profile endpoint: each
     * non-null preference becomes one key and any thrown failure becomes false. Example: (50,
     * null, "calm", token) sends only weekly_mileage_km = 50 and coaching_tone = "calm".
     */
    suspend fun updateTrainingPrefsIo(
        weeklyMileageKm: Int?,
        runningLevel: String?,
        coachingTone: String?,
        token: String
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
        weeklyMileageKm?.let { body.put("weekly_mileage_km", it) }
        runningLevel?.let { body.put("running_level", it) }
        coachingTone?.let { body.put("coaching_tone", it) }
        try {
            request("PUT", "/profile", body, token)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Calls a POST unlink endpoint and maps the status code and response text to a
     * [WatchUnlinkResult]. [AuthExpiredException] is rethrown; any other failure of the request
     * itself yields [WatchUnlinkResult.NoConnection].
     */
    suspend fun unlinkCall(path: String, token: String, all: Boolean): WatchUnlinkResult = withContext(Dispatchers.IO) {
        // requestOnce makes a single attempt and returns non-2xx statuses as values instead of
        // throwing, so the mapper below can tell server answers apart. Destructuring reads only
        // the first two components of the returned Triple.
        val (code, text) = try {
            requestOnce("POST", path, JSONObject(), token)
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            // Any other thrown failure, such as a timeout or an unreachable host, returns straight
            // out of the withContext block and skips the outcome mapping.
            return@withContext WatchUnlinkResult.NoConnection
        }
        // The status code, the response text and the all flag together decide which
        // WatchUnlinkResult comes back.
        WatchPairLogic.unlinkOutcome(code, text, all)
    }

    /**
     * This week's top movers. A transport or parse failure of the request returns an empty list.
     */
    suspend fun topMoversIo(token: String): List<TopMover> = withContext(Dispatchers.IO) {
        // runCatching covers both the request and the JSON parse. A transport error, an expired
        // session (already announced by request) or a body that is not a JSON object all end in
        // the empty list. Because this is a GET, request may also hand back a cached body here.
        val response = runCatching {
            JSONObject(request("GET", "/community/top-movers", null, token))
        }.getOrNull() ?: return@withContext emptyList()
        val arr = response.optJSONArray("movers")
        buildList {
            // A response without a "movers" array produces an empty list rather than an error.
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                // Missing optional fields become null through the opt…OrNull helpers, and a
                // missing vdot_delta defaults to 0.0.
                val item = arr.getJSONObject(i)
                add(
                    TopMover(
                        athleteId = item.optString("athlete_id"),
                        name = item.optString("name"),
                        avatarUrl = item.optStringOrNull("avatar_url"),
                        country = item.optStringOrNull("country"),
                        vdot = item.optDoubleOrNull("vdot"),
                        vdotDelta = item.optDouble("vdot_delta", 0.0)
                    )
                )
            }
        }
    }

    // Patches a saved workout and returns the updated WorkoutTemplate. The response is read from
    // its "workout" field, or from the top-level object if that field is absent.
    suspend fun updateWorkoutIo(id: String, body: JSONObject, token: String): WorkoutTemplate = withContext(Dispatchers.IO) {
        // The PATCH goes through request, so it is retried once after a pause. It is not a GET, so
        // it never falls back to the cache and any failure reaches the caller.
        val json = JSONObject(request("PATCH", "/workouts/$id", body, token))
        val nested = json.optJSONObject("workout")
        // Some responses wrap the record in "workout" and others do not, so the nested object is
        // preferred when present.
        WorkoutTemplate.fromJson(nested ?: json)
    }

    /** Backend root; the system property ellavio.api.base points runs and tests at another server. */
    internal val BASE: String get() = System.getProperty("ellavio.api.base", "https://api.example")

    /** Only a cached /profile/today body has to pass the day-usability check;
     *  every other cached body is served as is. */
    internal fun cacheStillValid(path: String, raw: String): Boolean = when (path) {
        "/profile/today" -> WorkoutDayLogic.cachedTodayUsable(raw)
        else             -> true
    }

    /** Weekly targets by week date, filled from calendar responses. */
    val weekTargets: MutableMap<LocalDate, Double> = ConcurrentHashMap()

    /**
     * Blocking call: callers must keep it off the main thread, and the wrappers here do so through
     * withContext(Dispatchers.IO) or cacheFirst. Trace for a GET while offline: attempt 0 throws,
     * the thread sleeps 1.2 s, attempt 1 throws and breaks, then a usable cached body for the path
     * is returned. Without one, the last error is thrown.
     */
    internal fun request(method: String, path: String, body: JSONObject? = null, token: String?): String {
        // Generous timeouts + one retry after a short pause.
        val isGet = method == "GET"
        // This holds the failure from the most recent attempt; the code after the loop uses it to
        // choose between announcing an expiry, falling back to the cache, and throwing.
        var lastError: Exception? = null
        // At most two attempts: attempt 0 may sleep and retry, and attempt 1 always leaves the
        // loop when it fails.
        for (attempt in 0..1) {
            // The connection is captured in opened before it is configured, so the finally block
            // can disconnect it even when writing the body throws halfway through configuration.
            var opened: HttpURLConnection? = null
            try {
                val conn = (URL(BASE + path).openConnection() as HttpURLConnection).also { opened = it }.apply {
                    requestMethod = method
                    // Each attempt can wait up to 15 s to connect and up to 30 s on a read. A GET
                    // that keeps failing can therefore take roughly 91 s (2 × 45 s plus the 1.2 s
                    // pause) before the cache fallback is reached.
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    // A null token sends no Authorization header at all, which lets
                    // unauthenticated calls share this helper.
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    if (body != null) {
                        doOutput = true
                        // The body is written as UTF-8 JSON only when one is given; with a null
                        // body doOutput stays false and nothing is written.
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
                // Reading responseCode completes the exchange; an I/O failure here lands in the
                // general catch and counts as a failed attempt.
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                // For a non-2xx status the body comes from errorStream, which may be null; the
                // elvis then yields an empty string rather than throwing.
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                if (code !in 200..299) {
                    // An error body that is not JSON, or has no "detail" field, gives an empty
                    // detail, so the generic messages below are used instead.
                    val detail = try { JSONObject(raw).optString("detail", "") } catch (_: Exception) { "" }
                    // 401 = session expired: fail fast (no retry).
                    if (code == 401) {
                        throw AuthExpiredException(detail.ifBlank { "Your session has expired" })
                    }
                    // The ApiException is thrown inside the try and caught by the general handler
                    // below. A 4xx or 5xx therefore also gets one retry after the pause: a 503 on
                    // attempt 0 followed by a 200 on attempt 1 returns the second body.
                    throw ApiException(detail.ifBlank { "Request failed ($code)" })
                }
                // Only 2xx GET bodies are stored. The key is the full path including its query
                // string, so each parameter combination has its own cached entry.
                if (isGet) ApiCache.put(path, raw)   // last-good data for offline use
                // Returning from inside the try still runs the finally block, so the connection is
                // disconnected after the body has been read.
                return raw
            } catch (e: AuthExpiredException) {
                lastError = e
                // The break leaves the loop without the pause, so an expired session costs a
                // single round trip.
                break   // 401 won't fix itself on retry
            } catch (e: Exception) {
                lastError = e
                // The pause blocks the calling thread for 1.2 s, which is acceptable only because
                // callers run on an IO thread. A second failure breaks out with that error kept.
                if (attempt == 0) Thread.sleep(1_200) else break
            } finally {
                // Every path releases the connection here, including a failed write or read.
                opened?.disconnect()
            }
        }
        // Session expired → signal it and rethrow; no cache fallback.
        lastError?.let {
            // The expiry is announced here, once per call, and then rethrown. The cache is never
            // consulted for a 401, so an expired session does not show stale data.
            if (it is AuthExpiredException) {
                AuthEvents.fireExpired(it.message ?: "Your session has expired")
                throw it
            }
        }
        // GET failed → fall back to the last good response, if it is still usable.
        if (isGet) {
            // The cached copy has to pass cacheStillValid. For example, a cached /profile/today
            // body that WorkoutDayLogic.cachedTodayUsable rejects is skipped, and the original
            // error is thrown instead.
            ApiCache.get(path)?.takeIf { cacheStillValid(path, it) }?.let { return it }
        }
        // Every pass through the loop either returns or records an error; the elvis only supplies
        // an ApiException if nothing was recorded.
        throw (lastError ?: ApiException("Request failed after retry"))
    }

    // ---- Cache-first reads -------------------------------------------
    /**
     * Cache-first read. Paints the last good cached body via [onCached] (only
     * when one exists and is still usable), then fetches with [net] and
     * returns the freshly parsed value. A network failure propagates.
     */
    private suspend fun <T> cacheFirst(
        path: String,
        onCached: ((T) -> Unit)?,
        parse: (String) -> T,
        net: () -> String,
    ): T = withContext(Dispatchers.IO) {
        // This runs inside withContext(Dispatchers.IO), so onCached is invoked on an IO thread; a
        // callback that touches UI state must switch threads itself.
        ApiCache.get(path)?.takeIf { cacheStillValid(path, it) }?.let { body ->
            try { onCached?.invoke(parse(body)) } catch (_: Exception) { /* never crash on a bad cached body */ }
        }
        // net is normally a GET through request. When both attempts fail, request may return the
        // same usable cached body, so the value returned here can repeat what onCached already
        // received. The failure reaches the caller only when no usable cached copy exists.
        parse(net())
    }

    /**
     * Builds the Strava login URL against BASE with user_id and platform=mobile in the query; no
     * request is made here, and the string is only returned.
     */
    fun stravaConnectUrl(userId: String): String =
        "$BASE/auth/strava/login?user_id=$userId&platform=mobile"

    /**
     * Same query shape as stravaConnectUrl, pointed at the Suunto login route.
     */
    fun suuntoConnectUrl(userId: String): String =
        "$BASE/auth/suunto/login?user_id=$userId&platform=mobile"

    /**
     * Same query shape as stravaConnectUrl, pointed at the Coros login route.
     */
    fun corosConnectUrl(userId: String): String =
        "$BASE/auth/coros/login?user_id=$userId&platform=mobile"

    // ---- Auth ----
    suspend fun login(email: String, password: String): String = loginIo(email, password)

    suspend fun register(email: String, password: String, name: String?) {
        registerIo(email, password, name)
    }

    /**
     * The result of forgotPasswordIo is discarded; anything it throws propagates to the caller.
     */
    suspend fun forgotPassword(email: String) {
        withContext(Dispatchers.IO) { forgotPasswordIo(email) }
    }

    /** Training calendar (planned + actual days) for a month. */
    suspend fun calendarMonth(
        token: String, year: Int, month: Int, plan: Boolean = true,
        onCached: ((List<CalDay>) -> Unit)? = null,
    ): List<CalDay> {
        // plan=false is appended only when plan is false. Because the path is also the cache key,
        // the planned and unplanned views of a month are cached separately.
        val path = "/profile/calendar?year=$year&month=$month" + if (plan) "" else "&plan=false"
        // The parse lambda captures year and month, so the cached body and the fresh body are
        // turned into CalDay lists the same way.
        return cacheFirst(path, onCached, { parseCalendar(it, year, month) }) { request("GET", path, null, token) }
    }

    /** Parse a /profile/calendar body into one CalDay per day of the month. */
    internal fun parseCalendar(rawJson: String, year: Int, month: Int): List<CalDay> {
        val o = JSONObject(rawJson)
        // The actual-side maps are keyed by day of month, and are filled first from "days" and
        // then from "activities".
        val actualDays = mutableSetOf<Int>()
        val actualRunId = mutableMapOf<Int, Long>()
        val actualName = mutableMapOf<Int, String>()
        val actualKm = mutableMapOf<Int, Double>()
        val actualType = mutableMapOf<Int, String>()
        o.optJSONObject("days")?.let { days ->
            for (k in days.keys()) {
                // Keys of the "days" object are day numbers as strings; a key that is not an
                // integer is skipped.
                val d = k.toIntOrNull() ?: continue
                // The day counts as having activity even when its array turns out to be empty or
                // missing, because it is added before the continue below.
                actualDays.add(d)
                val arr = days.optJSONArray(k)?.takeIf { it.length() > 0 } ?: continue
                var km = 0.0
                // Example: [{"distance": 5000}, {"distance_km": 3.2}] sums to 5.0 + 3.2 = 8.2 km,
                // and the first entry supplies the run id, name and type. Entries that are not
                // objects are skipped.
                for (i in 0 until arr.length()) {
                    val r = arr.optJSONObject(i) ?: continue
                    // Sum the actual distance per day.
                    km += if (r.has("distance_km")) r.optDouble("distance_km", 0.0)
                          else r.optDouble("distance", 0.0) / 1000.0
                    // Keep the first run's identity.
                    if (i == 0) { actualRunId[d] = r.optLong("id"); actualName[d] = r.optString("name"); actualType[d] = r.optString("type") }
                }
                // The summed distance always overwrites any earlier value for the day, and it is
                // stored even when it is 0.0.
                actualKm[d] = km
            }
        }
        o.optJSONArray("activities")?.let { acts ->
            for (i in 0 until acts.length()) {
                val a = acts.getJSONObject(i)
                // The day of month is taken from characters 8–9 of an ISO date string, so a value
                // shaped YYYY-MM-07… gives day 7. Shorter strings or non-digit characters skip the
                // activity.
                val day = a.optString("start_date").let {
                    if (it.length >= 10) it.substring(8, 10).toIntOrNull() else null
                } ?: continue
                actualDays.add(day)
                // An activity fills the day's fields only when "days" has not already set a run
                // id. This gives the "days" entries precedence, and among activities the first one
                // for a day wins. The distance is converted from metres to km.
                if (actualRunId[day] == null) {
                    actualRunId[day] = a.optLong("id")
                    actualName[day] = a.optString("name")
                    actualKm[day] = a.optDouble("distance", 0.0) / 1000.0
                    actualType[day] = a.optString("sport_type")
                }
            }
        }
        // The plan-side maps are keyed by day of month, like the actual-side maps.
        val planType = mutableMapOf<Int, String>()
        val planLabel = mutableMapOf<Int, String>()
        val planKm = mutableMapOf<Int, Double>()
        val planLines = mutableMapOf<Int, List<String>>()
        val planLetter = mutableMapOf<Int, String>()
        val planEstKm = mutableMapOf<Int, Double>()
        val timeTrials = mutableSetOf<Int>()
        o.optJSONArray("planned")?.let { plan ->
            for (i in 0 until plan.length()) {
                val p = plan.getJSONObject(i)
                // The same date slicing as for activities, applied to the planned entry's "date"
                // field.
                val day = p.optString("date").let {
                    if (it.length >= 10) it.substring(8, 10).toIntOrNull() else null
                } ?: continue
                // A later planned entry for the same day overwrites the type and label of an
                // earlier one.
                planType[day] = p.optString("type")
                planLabel[day] = p.optString("label")
                // Only positive distances are stored, so a zero or missing distance_km leaves
                // planKm null for that day; est_km below is handled the same way.
                p.optDouble("distance_km", 0.0).takeIf { it > 0 }?.let { planKm[day] = it }
                p.optJSONArray("lines")?.let { a ->
                    planLines[day] = (0 until a.length()).map { idx -> a.optString(idx) }.filter { it.isNotBlank() }
                }
                p.optStringOrNull("letter")?.let { planLetter[day] = it }
                p.optDouble("est_km", 0.0).takeIf { it > 0 }?.let { planEstKm[day] = it }
                // Days flagged time_trial are collected into a set; a missing flag counts as
                // false.
                if (p.optBoolean("time_trial", false)) timeTrials.add(day)
            }
        }
        // Weekly targets keyed by date; unparsable keys are skipped.
        o.optJSONObject("week_targets")?.let { wt ->
            for (key in wt.keys()) {
                // This writes into the shared weekTargets map as a side effect of parsing. A key
                // that LocalDate.parse rejects throws and is skipped, and the other targets are
                // still stored.
                try { weekTargets[LocalDate.parse(key)] = wt.optDouble(key) } catch (_: Throwable) {}
            }
        }
        // The output length follows the real month length, so February in a leap year gives 29
        // entries. Data for day 31 of a 30-day month is dropped. YearMonth.of throws for a month
        // outside 1..12.
        val daysInMonth = YearMonth.of(year, month).lengthOfMonth()
        // CalDay is built positionally, so the argument order must match its constructor. Days
        // with no data get nulls, an empty lines list and false flags.
        return (1..daysInMonth).map { d ->
            CalDay(d, planType[d], planLabel[d], actualDays.contains(d),
                actualRunId[d], actualName[d], actualKm[d], planKm[d], actualType[d],
                planLines[d] ?: emptyList(), planLetter[d], planEstKm[d], timeTrials.contains(d))
        }
    }


    suspend fun leaderboard(token: String, period: String = "weekly", sort: String = "distance", onCached: ((Leaderboard) -> Unit)? = null): Leaderboard {
        // period and sort are inserted into the path as given. Each combination is a separate
        // cache entry, and LeaderboardParser serves as the parse function for both the cached and
        // the fresh body.
        val path = "/leaderboard?period=$period&sort=$sort"
        return cacheFirst(path, onCached, LeaderboardParser) { request("GET", path, null, token) }
    }

    /** Training-quality report card for [period]. */
    suspend fun reportCard(token: String, period: String = "1w", onCached: ((ReportCard) -> Unit)? = null): ReportCard =
        cacheFirst("/profile/report-card?period=$period", onCached, ReportCardParser(period)) { request("GET", "/profile/report-card?period=$period", null, token) }

    /** Coach: per-athlete report cards for the team. */
    suspend fun coachReportCards(token: String, onCached: ((List<TeamCardRow>) -> Unit)? = null): List<TeamCardRow> =
        cacheFirst("/coach/report-cards", onCached, ::parseCoachReportCards) { request("GET", "/coach/report-cards", null, token) }

    /** Push a logged activity to Strava. */
    suspend fun pushToStrava(token: String, activityId: Long): Boolean = withContext(Dispatchers.IO) {
        // Calls the value built from PushToStrava(activityId, token) and returns its Boolean on
        // the IO dispatcher.
        PushToStrava(activityId, token)()
    }

    /** Delete one of the user's logged/synced activities. */
    suspend fun deleteActivity(token: String, activityId: Long): Boolean = withContext(Dispatchers.IO) {
        deleteActivityBlock(activityId, token)
    }

    suspend fun disconnectStrava(token: String): Boolean = withContext(Dispatchers.IO) {
        disconnectStravaBlock(token)
    }

    suspend fun syncStrava(token: String): Int = withContext(Dispatchers.IO) {
        syncStravaIo(token)
    }

    /** Sync Strava and return the backend's own message, or null. */
    suspend fun syncStravaDetailed(token: String): String? = withContext(Dispatchers.IO) {
        syncStravaDetailedIo(token)
    }

    suspend fun disconnectSuunto(token: String): Boolean = withContext(Dispatchers.IO) {
        disconnectSuuntoRequest(token)
    }

    /** Returns the number of newly-synced activities. */
    suspend fun syncSuunto(token: String): Int = withContext(Dispatchers.IO) {
        syncSuuntoIo(token)
    }

    /** Push the daily workout guide to the athlete's Suunto; returns the workout name, or null. */
    suspend fun pushSuuntoGuide(token: String): String? = withContext(Dispatchers.IO) {
        PushSuuntoGuide(token)()
    }

    suspend fun disconnectCoros(token: String): Boolean = withContext(Dispatchers.IO) {
        disconnectCorosBlock(token)
    }

    /** Returns the backend's message, or null. */
    suspend fun syncCoros(token: String): String? = withContext(Dispatchers.IO) {
        syncCorosIo(token)
    }

    /** Single authed call, no retry and no cache. Returns (status code, body,
     *  Retry-After header); a 401 signals session expiry and throws. */
    internal fun requestOnce(method: String, path: String, body: JSONObject?, token: String): Triple<Int, String, String?> {
        // Configuration happens outside the try, so a failure while opening the connection is
        // thrown before any disconnect is needed. The token is always sent, unlike in request.
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (body != null) {
                conn.doOutput = true
                // The body is written only when given; callers such as unlinkCall pass an empty
                // JSONObject, which still sends "{}".
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A null errorStream becomes an empty body rather than an error.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Every status except 401, including 4xx and 5xx, is returned as data together with
            // the Retry-After header, which is null when absent. There is no retry and no cache
            // write.
            if (code != 401) return Triple(code, raw, conn.getHeaderField("Retry-After"))
            val detail = runCatching { JSONObject(raw).optString("detail", "") }.getOrDefault("")
            // The expiry event fires before the throw, so a caller that only rethrows, as
            // unlinkCall does, does not need to fire it again.
            AuthEvents.fireExpired(detail.ifBlank { "Your session has expired" })
            throw AuthExpiredException(detail.ifBlank { "Your session has expired" })
        } finally {
            conn.disconnect()
        }
    }

    // ---- Kura watches: claim a pairing code, list and unlink watches ----

    /** Claim a watch pairing code. */
    suspend fun watchPairClaim(token: String, code: String): WatchClaimResult =
        withContext(Dispatchers.IO) { watchPairClaimFetch(code, token) }

    /** Read the athlete's linked-watch status. */
    suspend fun myWatch(token: String): MyWatchStatus = myWatchIo(token)

    /** Unlink one linked watch by its id. */
    suspend fun unlinkWatch(token: String, id: Long): WatchUnlinkResult =
        unlinkCall("/coach-kura/my-watch/$id/unlink", token, all = false)

    /** Unlink all linked watches. */
    suspend fun unlinkAllWatches(token: String): WatchUnlinkResult =
        unlinkCall("/coach-kura/my-watch/unlink-all", token, all = true)

    /** The catalog of drills. */
    suspend fun drills(token: String): List<Drill> = withContext(Dispatchers.IO) {
        drillsRequest(token)
    }

    /** Estimated VDOT for a finished effort. */
    suspend fun timeTrial(token: String, distanceM: Int, timeS: Int): Double? = withContext(Dispatchers.IO) {
        timeTrialIo(distanceM, timeS, token)
    }

    /** Account verification status (Bearer) → (email, verified). */
    suspend fun verificationStatus(token: String): Pair<String, Boolean> = withContext(Dispatchers.IO) {
        verificationStatusFetch(token)
    }

    suspend fun vdotCalc(token: String, distanceM: Int, timeS: Int): Pair<Double, List<PaceTableGroup>>? =
        vdotCalcIo(distanceM, timeS, token)

    /** Confirm reset: set a new password with the reset token. */
    suspend fun resetPassword(resetToken: String, newPassword: String) {
        resetPasswordIo(resetToken, newPassword)
    }

    /** Upload a training-plan file (Bearer). True on a 2xx. */
    suspend fun uploadPlan(token: String, bytes: ByteArray, fileName: String): Boolean = uploadPlanIo(token, fileName, bytes)

    /** Upload an activity file for an athlete (Bearer) → (ok, message). */
    suspend fun uploadActivity(token: String, athleteId: String, bytes: ByteArray, fileName: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            uploadActivityFile(fileName, athleteId, token, bytes)
        }

    // ---- Readiness ----
    /** Log today's readiness (subjective feel + sleep quality, optional HRV / RHR / sleep hours). */
    suspend fun logReadiness(
        token: String, subjectiveFeel: Int, sleepQuality: Int,
        hrvRmssd: Double? = null, rhr: Int? = null, sleepHours: Double? = null,
    ) {
        logReadinessIo(subjectiveFeel, sleepQuality, hrvRmssd, rhr, sleepHours, token)
    }

    // ---- Coaching intake ----
    /** POST the intake answers (body from [intakeBody]). */
    suspend fun submitIntake(token: String, a: IntakeAnswers) {
        withContext(Dispatchers.IO) {
            submitIntakeIo(a, token)
        }
    }

    /** Intake request body; mark_completed is always true. */
    fun intakeBody(a: IntakeAnswers): JSONObject = JSONObject()
        .put("running_history", a.runningHistory)
        .put("running_days", JSONArray(a.runningDays))
        .put("strength_days", JSONArray(a.strengthDays))
        .put("injury_tags", JSONArray(a.injuryTags))
        .put("current_injuries", a.currentInjuries.trim())
        .put("medical_cleared", a.medicalCleared)
        .put("mark_completed", true)
        .apply {
            if (a.medicalCleared) {
                // Only include when cleared; null/blank values are not sent.
                a.medicalClearedBy?.trim()?.takeIf { it.isNotEmpty() }?.let { put("medical_cleared_by", it) }
                a.medicalClearedDate?.trim()?.takeIf { it.isNotEmpty() }?.let { put("medical_cleared_date", it) }
            }
        }

    /** One day's summary as an upload day object. A field is sent only when it
     *  carries real data (> 0, finite), and sleep stages only alongside a sleep total. */
    internal fun healthDailyDayJson(d: HealthDailySummary): JSONObject = JSONObject()
        .put("date", d.date.toString())
        .apply {
            // Each metric is sent only when it carries data. Example: steps 0, distanceM 3200.0
            // and sleepMin null give a day object with date and distanceM only.
            if (d.steps > 0L) put("steps", d.steps)
            if (d.activeCaloriesKcal > 0.0) put("activeCaloriesKcal", d.activeCaloriesKcal)
            if (d.distanceM > 0.0) put("distanceM", d.distanceM)
            if (d.avgHeartRate != null && d.avgHeartRate > 0L) put("avgHeartRate", d.avgHeartRate)
            if (d.sleepMin != null && d.sleepMin > 0L) put("sleep_min", d.sleepMin)
            if (d.rhrTrue != null && d.rhrTrue > 0L) put("rhr_true", d.rhrTrue)
            // Non-finite values are excluded because org.json's put rejects NaN and infinities by
            // throwing.
            if (d.hrvRmssd != null && d.hrvRmssd.isFinite() && d.hrvRmssd > 0.0)
                put("hrv_rmssd", d.hrvRmssd)
            // Sleep stages are sent only alongside a positive sleep total. Within them each stage
            // must be positive, and if every stage is dropped the sleep_stages key is left out
            // entirely.
            if (d.sleepMin != null && d.sleepMin > 0L && d.sleepStages != null) {
                val ss = JSONObject()
                d.sleepStages.deep?.takeIf { it > 0L }?.let { ss.put("deep", it) }
                d.sleepStages.light?.takeIf { it > 0L }?.let { ss.put("light", it) }
                d.sleepStages.rem?.takeIf { it > 0L }?.let { ss.put("rem", it) }
                d.sleepStages.awake?.takeIf { it > 0L }?.let { ss.put("awake", it) }
                if (ss.length() > 0) put("sleep_stages", ss)
            }
        }

    /**
     * The cap on days per upload request, enforced by healthDailyBody.
     */
    const val HEALTH_DAILY_MAX_BATCH = 60

    /** The whole upload body. Throws if more than [HEALTH_DAILY_MAX_BATCH] days
     *  are passed; compute_derived is always sent as true. */
    internal fun healthDailyBody(days: List<HealthDailySummary>): JSONObject {
        // Passing 61 days throws IllegalArgumentException before any JSON is built, so a longer
        // range must be split into batches of at most 60 by the caller.
        require(days.size <= HEALTH_DAILY_MAX_BATCH) { "at most $HEALTH_DAILY_MAX_BATCH days per upload" }
        return JSONObject()
            .put("days", JSONArray().apply { days.forEach { put(healthDailyDayJson(it)) } })
            .put("compute_derived", true)
    }

    internal fun parseHealthDailyResult(o: JSONObject): HealthDailyUploadResult {
        val daysArr = o.optJSONArray("days")
        var rejectedPillars = 0
        if (daysArr != null) {
            for (i in 0 until daysArr.length()) {
                val dayResult = daysArr.optJSONObject(i) ?: continue
                // Counts the keys of each day's "rejected" object. Example: two days rejecting
                // {hrv_rmssd, rhr_true} and {sleep_min} give 2 + 1 = 3. Days without that object
                // add 0, and non-object entries are skipped.
                rejectedPillars += (dayResult.optJSONObject("rejected")?.length() ?: 0)
            }
        }
        // Counters missing from the response default to 0 and flags to false, so a bare {} parses
        // to a result with ok = false.
        return HealthDailyUploadResult(
            ok = o.optBoolean("ok", false),
            received = o.optInt("received", 0),
            stored = o.optInt("stored", 0),
            skipped = o.optInt("skipped", 0),
            failed = o.optInt("failed", 0),
            readinessTouched = o.optBoolean("readiness_touched", false),
            rejectedFields = rejectedPillars,
        )
    }

    /** Upload the given days of health data in one request (see [healthDailyBody]). */
    suspend fun uploadHealthDaily(
        token: String,
        days: List<HealthDailySummary>,
    ): HealthDailyUploadResult = withContext(Dispatchers.IO) {
        uploadHealthDailyIo(days, token)
    }

    /** Invite an athlete by email (Bearer, coach-only). Returns the backend's message. */
    suspend fun inviteAthlete(token: String, email: String): String? = withContext(Dispatchers.IO) {
        inviteAthleteIo(email, token)
    }

    /** Invite an assistant coach by email (Bearer, coach-only). Returns the backend's message. */
    suspend fun inviteCoach(token: String, email: String): String = withContext(Dispatchers.IO) {
        // This goes through request, so a failed POST is retried once and then thrown to the
        // caller. A response without "message" yields the default text.
        JSONObject(request("POST", "/coach/invite-coach",
            JSONObject().put("email", email), token)).optString("message", "Invite recorded")
    }

    /** Record a run (Bearer) → the new activity id, or null. [logDate]
     *  ("YYYY-MM-DD") backdates the run; null → today. */
    suspend fun recordRun(
        token: String,
        name: String,
        distanceM: Double,
        movingTimeS: Int,
        startTimeIso: String?,
        points: List<Triple<Double, Double, Int>>,
        logDate: String? = null,
    ): Long? = recordActivity(token, name, distanceM, movingTimeS, startTimeIso, points, logDate)?.first

    /** Record any supported activity (Bearer) → (activityId, flag), or null.
     *  [rpe] is passed through only when the caller has one. */
    suspend fun recordActivity(
        token: String, name: String, distanceM: Double, movingTimeS: Int, startTimeIso: String?,
        points: List<Triple<Double, Double, Int>>, logDate: String? = null, workoutType: String = "run",
        rpe: Int? = null,
    ): Pair<Long, Boolean>? = withContext(Dispatchers.IO) {
        recordActivityIo(name, distanceM, movingTimeS, workoutType, startTimeIso, logDate, rpe, points, token)
    }

    /** Import a Health workout as an activity; optional [route] as (lat, lon) points. */
    suspend fun importHealthWorkout(
        token: String, name: String, distanceM: Double, movingTimeS: Int, startTimeIso: String,
        workoutType: String, avgHr: Long?, maxHr: Long?,
        route: List<Pair<Double, Double>> = emptyList(),
    ): Pair<Long, Boolean>? = withContext(Dispatchers.IO) {
        importHealthWorkoutIo(name, distanceM, movingTimeS, workoutType, startTimeIso, avgHr, maxHr, route, token)
    }

    /** Profile (Bearer). */
    suspend fun profile(token: String, onCached: ((UserProfile) -> Unit)? = null): UserProfile =
        cacheFirst("/profile", onCached, ProfileParser) { request("GET", "/profile", null, token) }

    /** Follow an athlete (Bearer). */
    suspend fun followAthlete(token: String, userId: String): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        followAthleteRequest(userId, token)
    }

    /**
     * A missing or null name falls back to "Athlete", a missing avatar stays null, and
     * is_following defaults to false.
     */
    internal fun parseAthleteRef(a: JSONObject): AthleteRef =
        AthleteRef(a.optString("user_id"), a.optStringOrNull("name") ?: "Athlete",
            a.optStringOrNull("avatar"), a.optBoolean("is_following", false))

    /** Followers of [userId] (Bearer). */
    suspend fun followers(token: String, userId: String): List<AthleteRef> = withContext(Dispatchers.IO) {
        followersRequest(userId, token)
    }

    /** Accounts [userId] follows (Bearer). */
    suspend fun following(token: String, userId: String): List<AthleteRef> = withContext(Dispatchers.IO) {
        followingIo(userId, token)
    }

    /** Discover athletes (Bearer). */
    suspend fun discoverAthletes(token: String): List<DiscoverAthlete> = withContext(Dispatchers.IO) {
        discoverAthletesRequest(token)
    }

    /** Update training prefs (any non-null field). weeklyMileageKm = km/week. */
    suspend fun updateTrainingPrefs(token: String, weeklyMileageKm: Int?, runningLevel: String?, coachingTone: String?): Boolean = withContext(Dispatchers.IO) {
        updateTrainingPrefsIo(weeklyMileageKm, runningLevel, coachingTone, token)
    }

    // ---- Settings → Personal bests (Bearer) ----
    /** Current VDOT. */
    suspend fun vdot(token: String, onCached: ((Double?) -> Unit)? = null): Double? =
        cacheFirst("/profile/training-paces", onCached, vdotParser) { request("GET", "/profile/training-paces", null, token) }

    /** Personal bests per distance. */
    suspend fun personalBests(token: String): List<PersonalBest> = withContext(Dispatchers.IO) {
        personalBestsIo(token)
    }

    /** Log a race result (date = ISO yyyy-mm-dd) → the backend's status. */
    suspend fun logRaceResult(token: String, key: String, timeSeconds: Int, date: String): String =
        logRaceResultIo(timeSeconds, date, key, token)

    // ---- Settings → full personal bests report (Bearer) ----
    /** Full personal-bests report in one call. */
    suspend fun personalBestsFull(token: String): PersonalBestsReport = withContext(Dispatchers.IO) {
        personalBestsFullIo(token)
    }

    /** seconds → "H:MM:SS" (or "M:SS"). */
    internal fun fmtClock(sec: Int): String {
        // Example: 3725 s gives h = 1, m = 2, s = 5, formatted as "1:02:05". Under an hour the
        // hour field is dropped, so 545 s gives "9:05". The output is intended for non-negative
        // input.
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** Acute:chronic workload ratio (Bearer). */
    suspend fun acwr(token: String): Double = withContext(Dispatchers.IO) {
        val o = JSONObject(request("GET", "/profile/acwr", null, token))
        // This is a GET through request, so it can return a cached body when offline; a missing
        // load_value reads as 0.0.
        o.optDouble("load_value", 0.0)
    }

    /** "H:MM:SS"/"M:SS" → seconds, or null if blank/invalid. */
    internal fun hmsToSeconds(t: String?): Int? {
        if (t.isNullOrBlank()) return null
        // Parts that are not integers are dropped before the count, so the number of remaining
        // parts chooses the form.
        val p = t.split(":").mapNotNull { it.trim().toIntOrNull() }
        // Example: "1:02:05" gives 3600 + 120 + 5 = 3725, and "45:10" gives 2710. A single number
        // such as "5", or four parts, gives null.
        return when (p.size) { 2 -> p[0] * 60 + p[1]; 3 -> p[0] * 3600 + p[1] * 60 + p[2]; else -> null }
    }

    /** seconds → "H:MM:SS" (or "M:SS"). */
    internal fun secToHms(s: Int): String {
        // Same arithmetic and format as fmtClock. Example: 59 s gives h = 0, m = 0, sec = 59,
        // formatted as "0:59".
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    /** Set the race goal (Bearer). targetDate = yyyy-mm-dd; time in seconds. */
    suspend fun setGoal(token: String, raceType: String, targetTimeSec: Int, targetDate: String): Boolean = withContext(Dispatchers.IO) {
        setGoalIo(raceType, targetTimeSec, targetDate, token)
    }

    suspend fun scheduleDays(token: String): Map<String, Triple<Boolean, Boolean, Boolean>> = withContext(Dispatchers.IO) {
        scheduleDaysIo(token)
    }

    suspend fun setSchedule(token: String, dayPlan: Map<String, Triple<Boolean, Boolean, Boolean>>): Result<Unit> = withContext(Dispatchers.IO) {
        setScheduleIo(dayPlan, token)
    }

    /** The self-reported experience level. */
    suspend fun experienceLevel(token: String): String? = withContext(Dispatchers.IO) {
        experienceLevelRequest(token)
    }

    /** Save the self-reported experience level. */
    suspend fun setExperienceLevel(token: String, level: String): Boolean = withContext(Dispatchers.IO) {
        setExperienceLevelIo(level, token)
    }

    /** Goal feasibility preview for a goal that is not saved. */
    suspend fun previewFeasibility(
        token: String, raceType: String, targetTimeSec: Int, targetDate: String,
    ): GoalProgress = withContext(Dispatchers.IO) {
        PreviewFeasibility(raceType, targetTimeSec, targetDate, token)()
    }

    suspend fun goalProgress(token: String): GoalProgress? = withContext(Dispatchers.IO) {
        goalProgressIo(token)
    }

    /** The most recent debrief. */
    suspend fun debriefLatest(token: String): DebriefSummary? = withContext(Dispatchers.IO) {
        debriefLatestBlock(token)
    }

    /**
     * Fields are passed positionally, in RankingEntry's constructor order. Optional ones use the
     * opt…OrNull helpers so that absent values stay null, and is_me defaults to false.
     */
    internal fun parseRankEntry(e: JSONObject) = RankingEntry(
        e.optInt("rank"),
        e.optString("athlete_id"),
        e.optString("name"),
        e.optStringOrNull("avatar_url"),
        e.optStringOrNull("gender"),
        e.optStringOrNull("age_band"),
        e.optStringOrNull("country"),
        e.optDoubleOrNull("vdot"),
        e.optStringOrNull("result_time"),
        e.optDoubleOrNull("weekly_km"),
        e.optBoolean("is_me", false),
    )

    /** Community rankings for [tab], with optional filters. */
    suspend fun communityRankings(
        token: String, tab: String, distance: String? = null, gender: String? = null,
        ageBand: String? = null, country: String? = null,
    ): CommunityRankings = withContext(Dispatchers.IO) {
        communityRankingsIo(tab, distance, gender, ageBand, country, token)
    }

    /** Community top movers. */
    suspend fun topMovers(token: String): List<TopMover> = withContext(Dispatchers.IO) {
        topMoversIo(token)
    }

    /** Filter options for the community rankings. */
    suspend fun communityFilters(token: String): CommunityFilters = withContext(Dispatchers.IO) {
        communityFiltersIo(token)
    }

    // ---- Group feed ----
    /** Weekly group feed. */
    suspend fun groupFeed(token: String?): GroupFeed? = withContext(Dispatchers.IO) {
        groupFeedIo(token)
    }

    // ---- Social (write; Bearer) ----
    /** Give kudos on an activity. */
    suspend fun giveKudos(token: String, activityId: Long): Boolean = withContext(Dispatchers.IO) {
        giveKudosIo(activityId, token)
    }

    /**
     * A missing author name falls back to "Athlete", a missing created_at becomes an empty string,
     * and is_mine defaults to false.
     */
    internal fun parseComment(c: JSONObject) = ActivityCommentItem(
        c.optString("id"),
        c.optString("body"),
        c.optStringOrNull("author_name") ?: "Athlete",
        c.optStringOrNull("author_avatar"),
        c.optBoolean("is_mine", false),
        c.optStringOrNull("created_at") ?: "",
    )

    /** One activity's kudos + comments (Bearer). */
    suspend fun activitySocial(token: String, activityId: Long): ActivitySocial? = withContext(Dispatchers.IO) {
        ActivitySocialFetcher(activityId, token)()
    }

    /** Post an activity comment → the created comment. */
    suspend fun postActivityComment(token: String, activityId: Long, body: String): ActivityCommentItem? = withContext(Dispatchers.IO) {
        postActivityCommentIo(body, activityId, token)
    }

    /** Delete an activity comment. */
    suspend fun deleteActivityComment(token: String, activityId: Long, commentId: String): Boolean = withContext(Dispatchers.IO) {
        deleteActivityCommentBlock(activityId, commentId, token)
    }

    // ---- Feed posts ----
    internal fun parseFeedPost(o: JSONObject) = FeedPost(
        id = o.optString("id"),
        authorId = o.optString("author_id"),
        authorName = o.optStringOrNull("author_name") ?: "Athlete",
        authorAvatar = o.optStringOrNull("author_avatar"),
        text = o.optStringOrNull("text"),
        photo = o.optStringOrNull("photo"),
        sport = o.optStringOrNull("sport"),
        activityId = o.optLong("activity_id").takeIf { it > 0 && !o.isNull("activity_id") },
        createdAt = o.optStringOrNull("created_at") ?: "",
        kudosCount = o.optInt("kudos_count", 0),
        kudosByMe = o.optBoolean("kudos_by_me", false),
        commentCount = o.optInt("comment_count", 0),
        distanceKm = o.optDoubleOrNull("distance_km"),
        pace = o.optStringOrNull("pace"),
        durationMin = o.optDoubleOrNull("duration_min"),
        avgHr = o.optDoubleOrNull("avg_hr"),
    )

    /** Feed posts (Bearer). */
    suspend fun feedPosts(token: String, limit: Int = 30): List<FeedPost> = withContext(Dispatchers.IO) {
        feedPostsRequest(limit, token)
    }

    /** Create a text/photo/training feed post (Bearer). */
    suspend fun createPost(token: String, text: String?, photo: String?, sport: String?, activityId: Long?): FeedPost? = withContext(Dispatchers.IO) {
        createPostIo(text, photo, sport, activityId, token)
    }

    /** Give kudos to a feed post → (kudos_by_me, kudos_count). */
    suspend fun postKudos(token: String, postId: String): Pair<Boolean, Int>? = withContext(Dispatchers.IO) {
        postKudosIo(postId, token)
    }

    /**
     * Same field mapping and defaults as parseComment, but it builds a PostComment for feed posts.
     */
    internal fun parsePostComment(c: JSONObject) = PostComment(
        c.optString("id"),
        c.optString("body"),
        c.optStringOrNull("author_name") ?: "Athlete",
        c.optStringOrNull("author_avatar"),
        c.optBoolean("is_mine", false),
        c.optStringOrNull("created_at") ?: "",
    )

    /** Comments on a feed post (Bearer). */
    suspend fun postComments(token: String, postId: String): List<PostComment> = withContext(Dispatchers.IO) {
        postCommentsIo(postId, token)
    }

    /** Add a comment to a feed post (Bearer). */
    suspend fun addPostComment(token: String, postId: String, text: String): PostComment? = withContext(Dispatchers.IO) {
        addPostCommentIo(postId, text, token)
    }

    /** Delete a feed post comment (Bearer). */
    suspend fun deletePostComment(token: String, postId: String, commentId: String): Boolean = withContext(Dispatchers.IO) {
        deletePostCommentBlock(postId, commentId, token)
    }

    /** The inbox messages (Bearer). */
    suspend fun inbox(token: String, limit: Int = 30): Inbox = withContext(Dispatchers.IO) {
        inboxIo(limit, token)
    }

    /** Newest app release (no auth). */
    suspend fun latestAppRelease(): AppRelease? = withContext(Dispatchers.IO) {
        latestAppReleaseIo()
    }

    /** The user's preferred language (Bearer). */
    suspend fun preferredLanguage(token: String): String? = withContext(Dispatchers.IO) {
        preferredLanguageIo(token)
    }

    /** Mark the inbox as seen (Bearer). */
    suspend fun markInboxSeen(token: String): Boolean = withContext(Dispatchers.IO) {
        markInboxSeenIo(token)
    }

    /** Register this install's push token with the backend → success flag. */
    suspend fun registerDeviceToken(token: String, deviceToken: String, platform: String = "android"): Boolean =
        withContext(Dispatchers.IO) {
            registerDeviceTokenIo(deviceToken, platform, token)
        }

    // ---- Heat ----
    /** Weather/heat info for one activity (Bearer). */
    suspend fun activityWeather(token: String, id: Long): HeatInfo? =
        activityWeatherAt(token, "/profile/activities/$id/weather")

    /** Coach: weather/heat info for one athlete activity. */
    suspend fun coachActivityWeather(token: String, athleteId: String, id: Long): HeatInfo? =
        activityWeatherAt(token, "/coach/athletes/$athleteId/activities/$id/weather")

    /**
     * Shared by the athlete and coach weather calls, which differ only in the path they pass.
     */
    private suspend fun activityWeatherAt(token: String, path: String): HeatInfo? =
        withContext(Dispatchers.IO) {
            fetchActivityWeatherAt(path, token)
        }

    /** Current heat status; pass a location fix when available. */
    suspend fun heat(token: String, lat: Double? = null, lng: Double? = null): HeatInfo? = withContext(Dispatchers.IO) {
        heatIo(lat, lng, token)
    }

    /** Chat reply for [message] given the earlier [history] turns. */
    suspend fun chatMessage(token: String, message: String, history: List<Pair<String, String>>): String? =
        withContext(Dispatchers.IO) {
            chatMessageIo(history, message, token)
        }

    // ---- Kura chat ----
    /** Kura reply with an optional suggested workout and suggestion chips. */
    suspend fun kuraChat(token: String, message: String): KuraChatReply =
        withContext(Dispatchers.IO) {
            kuraChatIo(message, token)
        }

    // ---- Activity feedback ----
    /** Existing feedback for an activity (Bearer). */
    suspend fun getActivityFeedback(token: String, activityId: Long): ActivityFeedback =
        withContext(Dispatchers.IO) {
            getActivityFeedbackIo(activityId, token)
        }

    /** Submit post-activity feedback (Bearer). */
    suspend fun submitActivityFeedback(
        token: String, activityId: Long, rpe: Int?, legHeaviness: Int?, soreness: Int?, breathingStrain: Int?,
    ): Boolean = withContext(Dispatchers.IO) {
        submitActivityFeedbackIo(activityId, rpe, soreness, legHeaviness, breathingStrain, token)
    }

    suspend fun submitPillars(token: String, values: Map<String, Any>): Boolean = withContext(Dispatchers.IO) {
        submitPillarsIo(values, token)
    }

    suspend fun updateProfile(token: String, bio: String?, avatarUrl: String?): Boolean = withContext(Dispatchers.IO) {
        updateProfileIo(bio, avatarUrl, token)
    }

    suspend fun deleteAccount(token: String): Result<String> = withContext(Dispatchers.IO) {
        deleteAccountBlock(token)
    }

    // ---- Home fitness analytics ----
    /** AISRI report. */
    suspend fun aisri(token: String, onCached: ((AisriReport) -> Unit)? = null): AisriReport =
        cacheFirst("/profile/aisri", onCached, AisriReportParser) { request("GET", "/profile/aisri", null, token) }

    /** AISRI score history points. */
    suspend fun aisriHistory(token: String, limit: Int = 50): List<AisriHistPoint> = withContext(Dispatchers.IO) {
        aisriHistoryIo(limit, token)
    }

    /** Today's coach readout. */
    suspend fun today(token: String, onCached: ((TodayPayload) -> Unit)? = null): TodayPayload =
        cacheFirst("/profile/today", onCached, TodayPayloadParser) { request("GET", "/profile/today", null, token) }

    /** Calendar activities for the last [months] months. */
    suspend fun activities(token: String, months: Int = 4, onCached: ((List<CalendarActivity>) -> Unit)? = null): List<CalendarActivity> =
        withContext(Dispatchers.IO) {
            ActivitiesFetcher(onCached, months, token)()
        }

    /** Append the "activities" of a response body to [out]. */
    internal fun appendCalendarActivities(rawJson: String, out: MutableList<CalendarActivity>) {
        // Entries are appended without clearing out, so a caller can collect several responses
        // into one list. A body without "activities" adds nothing.
        val arr = JSONObject(rawJson).optJSONArray("activities") ?: return
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // distance and moving_time default to 0.0 when missing, and average_heartrate stays
            // null when absent.
            out.add(CalendarActivity(
                a.optString("start_date"),
                a.optString("sport_type"),
                a.optDouble("distance", 0.0),
                a.optDouble("moving_time", 0.0),
                a.optDoubleOrNull("average_heartrate"),
            ))
        }
    }

    // ---- Dynamics ----
    suspend fun dynamics(token: String, days: Int = 90, onCached: ((Dynamics) -> Unit)? = null): Dynamics =
        cacheFirst("/profile/dynamics?days=$days", onCached, ::parseDynamics) { request("GET", "/profile/dynamics?days=$days", null, token) }

    // ---- Activity detail ----
    suspend fun activityDetail(token: String, id: Long): ActivityDetail =
        activityDetailAt(token, "/profile/activities/$id")

    /** Coach: the same detail endpoint scoped to an athlete the coach supervises. */
    suspend fun coachActivityDetail(token: String, athleteId: String, id: Long): ActivityDetail =
        activityDetailAt(token, "/coach/athletes/$athleteId/activities/$id")

    /**
     * Shared by the athlete and coach detail calls; only the path differs.
     */
    private suspend fun activityDetailAt(token: String, path: String): ActivityDetail =
        withContext(Dispatchers.IO) {
            ActivityDetailAtFetcher(path, token)()
        }

    /** The signed-in user's most recent activity id, or null. */
    suspend fun latestActivityId(token: String): Long? = withContext(Dispatchers.IO) {
        latestActivityIdIo(token)
    }

    /** Analysis of one activity. */
    suspend fun activityAnalysis(token: String, id: Long): ActivityAnalysis =
        activityAnalysisAt(token, "/profile/activities/$id/analysis")

    /** Coach: analysis of one athlete activity. */
    suspend fun coachActivityAnalysis(token: String, athleteId: String, id: Long): ActivityAnalysis =
        activityAnalysisAt(token, "/coach/athletes/$athleteId/activities/$id/analysis")

    /**
     * Shared by the athlete and coach analysis calls; only the path differs.
     */
    private suspend fun activityAnalysisAt(token: String, path: String): ActivityAnalysis =
        withContext(Dispatchers.IO) {
            ActivityAnalysisAtFetcher(path, token)()
        }

    // ---- Plan structure ----
    /** The plan structure, optionally as of [date] (yyyy-MM-dd). */
    suspend fun planStructure(token: String, date: String? = null): PlanStructure? = withContext(Dispatchers.IO) {
        planStructureIo(date, token)
    }

    // ---- Schedule ----

    /** Save a self-picked distance for a day's session. */
    suspend fun selfPickDistance(token: String, date: String, workoutType: String, label: String, zone: String?, distanceKm: Double): Boolean = withContext(Dispatchers.IO) {
        selfPickDistanceIo(workoutType, label, distanceKm, zone, date, token)
    }

    /** The athlete's weekly schedule. */
    suspend fun schedule(token: String): List<ScheduleDay>? = withContext(Dispatchers.IO) {
        scheduleIo(token)
    }

    /** Whether a posture recording exists. */
    suspend fun postureHasData(token: String): Boolean = withContext(Dispatchers.IO) {
        postureHasDataIo(token)
    }

    // ---- Coach ----
    suspend fun coachAthletes(token: String): List<CoachAthlete> = withContext(Dispatchers.IO) {
        coachAthletesIo(token)
    }

    /** A coached athlete's plan. */
    suspend fun coachAthletePlan(token: String, userId: String): PlanStructure? = withContext(Dispatchers.IO) {
        coachAthletePlanIo(userId, token)
    }

    /** The coach↔athlete comments on a session day. */
    suspend fun sessionComments(token: String, userId: String, date: String): List<SessionComment> = withContext(Dispatchers.IO) {
        sessionCommentsIo(userId, date, token)
    }

    /** Post a comment on an athlete's session day. */
    suspend fun postSessionComment(token: String, userId: String, date: String, message: String): Boolean = withContext(Dispatchers.IO) {
        postSessionCommentIo(message, userId, date, token)
    }

    suspend fun coachSummary(token: String): CoachSummary = withContext(Dispatchers.IO) {
        coachSummaryIo(token)
    }

    /** Coach: weekly report text. */
    suspend fun weeklyReport(token: String): String = withContext(Dispatchers.IO) {
        weeklyReportFetch(token)
    }

    /** Coach notes (Bearer). */
    suspend fun coachNotes(token: String): List<CoachNote> = withContext(Dispatchers.IO) {
        coachNotesIo(token)
    }

    // ---- Home cards ----
    /** Activity summary for the Home card. */
    suspend fun activitySummary(token: String, onCached: ((ActivitySummary) -> Unit)? = null): ActivitySummary =
        cacheFirst("/profile/activity-summary", onCached, ActivitySummaryParser) { request("GET", "/profile/activity-summary", null, token) }

    /** Readiness + recovery status for the Home recovery card. */
    suspend fun recovery(token: String, onCached: ((Pair<Int, String>) -> Unit)? = null): Pair<Int, String> =
        cacheFirst("/profile/aisri/daily", onCached, RecoveryParser) { request("GET", "/profile/aisri/daily", null, token) }

    /** Readiness history, up to [limit] points. */
    suspend fun readinessHistory(token: String, limit: Int = 90): List<ReadingPoint> = withContext(Dispatchers.IO) {
        ReadinessHistory(limit, token)()
    }

    /** This week's prescribed plan. */
    suspend fun weekPlan(token: String, onCached: ((List<WeekDay>) -> Unit)? = null): List<WeekDay> =
        cacheFirst("/profile/week-plan", onCached, WeekPlanParser) { request("GET", "/profile/week-plan", null, token) }

    // ---- Activities tab: the athlete's most recent runs ----
    suspend fun activitiesList(token: String, limit: Int = 20, onCached: ((List<ActivityItem>) -> Unit)? = null): List<ActivityItem> =
        activitiesListAt(token, "/profile/activities?limit=$limit", onCached)

    /** Coach: a coached athlete's most recent runs. */
    suspend fun coachAthleteActivities(token: String, athleteId: String, limit: Int = 25): List<ActivityItem> =
        activitiesListAt(token, "/coach/athletes/$athleteId/activities?limit=$limit")

    /** Splits of one run. */
    suspend fun runSplits(token: String, activityId: Long): RunSplits? = withContext(Dispatchers.IO) {
        runSplitsIo(activityId, token)
    }

    /** Workout accuracy of one activity. */
    suspend fun workoutAccuracy(token: String, activityId: Long): WorkoutAccuracy? = withContext(Dispatchers.IO) {
        workoutAccuracyFetch(activityId, token)
    }

    /** Generic authed JSON GET of a relative path. */
    suspend fun getJson(token: String, path: String): JSONObject? = withContext(Dispatchers.IO) {
        getJsonIo(path, token)
    }

    suspend fun activityAccuracy(token: String, activityId: Long): PlannedAccuracy? = withContext(Dispatchers.IO) {
        ActivityAccuracyFetcher(activityId, token)()
    }

    // ---- Pace zones (athlete + coach-scoped) ----
    /** A coached athlete's paces. */
    suspend fun coachAthletePaces(token: String, athleteId: String): CoachPaces? = withContext(Dispatchers.IO) {
        coachAthletePacesIo(athleteId, token)
    }

    /** pace_table.groups → groups of headers + rows of cells; empty when absent. */
    internal fun parsePaceTable(o: JSONObject): List<PaceTableGroup> {
        // A missing pace_table object or groups array gives an empty list rather than an error.
        val groups = o.optJSONObject("pace_table")?.optJSONArray("groups") ?: return emptyList()
        return buildList {
            for (i in 0 until groups.length()) {
                val g = groups.getJSONObject(i)
                // Headers are read by index, so their order matches the cell order of each row. A
                // missing headers array gives an empty list.
                val headers = g.optJSONArray("headers")?.let { h -> List(h.length()) { h.optString(it) } } ?: emptyList()
                val rowsArr = g.optJSONArray("rows")
                val rows = buildList {
                    if (rowsArr != null) {
                        for (j in 0 until rowsArr.length()) {
                            val r = rowsArr.getJSONObject(j)
                            val cells = r.optJSONArray("cells")?.let { c -> List(c.length()) { c.optString(it) } } ?: emptyList()
                            // Each row keeps its "effort" label and its cells in array order;
                            // missing cells give an empty list.
                            add(PaceTableRow(r.optString("effort"), cells))
                        }
                    }
                }
                // A group is added even when it has no rows, so empty groups still appear in the
                // result.
                add(PaceTableGroup(headers, rows))
            }
        }
    }

    /** Coach: save an athlete's session for a day. */
    suspend fun coachSetAthletePlan(
        token: String, athleteId: String, date: String, workoutType: String, label: String,
        distanceKm: Double?, durationMin: Int?, zone: String?, reason: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        coachSetAthletePlanIo(workoutType, label, distanceKm, durationMin, zone, reason, athleteId, date, token)
    }

    suspend fun coachLoadWorkout(token: String, athleteId: String, date: String): WaBuilderWorkout? = withContext(Dispatchers.IO) {
        coachLoadWorkoutIo(athleteId, date, token)
    }

    suspend fun coachSetStructuredPlan(
        token: String, athleteId: String, date: String, workoutType: String, label: String, structure: JSONObject,
    ): Boolean = withContext(Dispatchers.IO) {
        coachSetStructuredPlanIo(workoutType, label, structure, athleteId, date, token)
    }

    suspend fun coachClearAthletePlan(token: String, athleteId: String, date: String): Boolean = withContext(Dispatchers.IO) {
        coachClearAthletePlanIo(athleteId, date, token)
    }

    suspend fun selfLoadWorkout(token: String, date: String): WaBuilderWorkout? = withContext(Dispatchers.IO) {
        selfLoadWorkoutIo(date, token)
    }

    suspend fun selfSetStructuredPlan(
        token: String, date: String, workoutType: String, label: String, structure: JSONObject,
    ): Boolean = withContext(Dispatchers.IO) {
        selfSetStructuredPlanIo(workoutType, label, structure, date, token)
    }

    suspend fun selfClearPlan(token: String, date: String): Boolean = withContext(Dispatchers.IO) {
        selfClearPlanIo(date, token)
    }

    suspend fun coachAthleteCalendar(token: String, athleteId: String, year: Int, month: Int): CoachCalendar? = withContext(Dispatchers.IO) {
        coachAthleteCalendarIo(year, month, athleteId, token)
    }

    /**
     * This also serves the coach call, which passes no callback; the fetch still goes through
     * cacheFirst and request. The path includes limit, so each limit has its own cache entry.
     */
    private suspend fun activitiesListAt(
        token: String, path: String, onCached: ((List<ActivityItem>) -> Unit)? = null,
    ): List<ActivityItem> =
        cacheFirst(path, onCached, ActivitiesListAtParser) { request("GET", path, null, token) }

    suspend fun paceZones(token: String): PaceZones = withContext(Dispatchers.IO) {
        paceZonesIo(token)
    }

    // ---- Challenges ----
    internal fun parseChallenge(c: JSONObject) = Challenge(
        c.optString("id"),
        c.optString("slug"),
        c.optString("title"),
        c.optString("description"),
        c.optString("kind"),
        c.optDouble("target_value", 0.0),
        c.optString("unit"),
        c.optString("scope"),
        c.optStringOrNull("region"),
        c.optStringOrNull("badge_key"),
        c.optStringOrNull("badge_emoji"),
        c.optStringOrNull("badge_label"),
        c.optStringOrNull("end_date"),
        c.optInt("participant_count"),
        c.optBoolean("joined", false),
        c.optDouble("my_progress", 0.0),
        c.optBoolean("my_completed", false),
    )

    suspend fun challenges(token: String): List<Challenge> = withContext(Dispatchers.IO) {
        challengesIo(token)
    }

    suspend fun challengeDetail(token: String, id: String): ChallengeDetail = withContext(Dispatchers.IO) {
        challengeDetailIo(id, token)
    }

    suspend fun joinChallenge(token: String, id: String): ChallengeJoinResult = withContext(Dispatchers.IO) {
        joinChallengeIo(id, token)
    }

    // ---- Races ----
    internal fun parseRace(r: JSONObject) = Race(
        r.optString("id"),
        r.optString("slug"),
        r.optString("title"),
        r.optString("race_date"),
        r.optString("distance_label"),
        r.optDoubleOrNull("distance_km"),
        r.optStringOrNull("city"),
        r.optStringOrNull("region"),
        r.optStringOrNull("venue"),
        r.optStringOrNull("description"),
        r.optStringOrNull("registration_url"),
        r.optStringOrNull("badge_key"),
        r.optInt("going_count"),
        r.optBoolean("going_by_me", false),
        r.optInt("squad_going_count"),
        r.optIntOrNull("weeks_until"),
    )

    suspend fun races(token: String): List<Race> = withContext(Dispatchers.IO) {
        RacesFetch(token)()
    }

    suspend fun joinRace(token: String, raceId: String): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        joinRaceIo(raceId, token)
    }

    // ---- Workout library ----
    /** A bare array, or an object holding "workouts", "items" or "results". */
    internal fun parseWorkoutList(raw: String): List<WorkoutTemplate> {
        // Leading whitespace is trimmed first so a top-level array is still recognised by its
        // first character.
        val s = raw.trim()
        val arr = if (s.startsWith("[")) {
            JSONArray(s)
        } else {
            val o = JSONObject(s)
            // The first of "workouts", "items" and "results" that holds an array is used; if none
            // does, arr is null and the result is empty.
            o.optJSONArray("workouts") ?: o.optJSONArray("items") ?: o.optJSONArray("results")
        }
        return buildList {
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Elements that are not JSON objects are skipped instead of failing the whole
                    // list.
                    arr.optJSONObject(i)?.let { add(WorkoutTemplate.fromJson(it)) }
                }
            }
        }
    }

    /** Workout templates for [scope]; blank filters are left out. */
    suspend fun listWorkouts(
        token: String, scope: String = "official", sport: String? = null, level: String? = null,
        target: String? = null, q: String? = null, sort: String? = null,
        onCached: ((List<WorkoutTemplate>) -> Unit)? = null,
    ): List<WorkoutTemplate> {
        // scope and sort are appended as given, while sport, level, target and q are URL-encoded.
        // Example: scope "mine" with q "hill repeats" gives "?scope=mine&q=hill+repeats".
        val query = StringBuilder("?scope=")
        query.append(scope)
        sport?.takeIf { it.isNotBlank() }?.let { query.append("&sport=").append(URLEncoder.encode(it, "UTF-8")) }
        level?.takeIf { it.isNotBlank() }?.let { query.append("&level=").append(URLEncoder.encode(it, "UTF-8")) }
        target?.takeIf { it.isNotBlank() }?.let { query.append("&target=").append(URLEncoder.encode(it, "UTF-8")) }
        q?.takeIf { it.isNotBlank() }?.let { query.append("&q=").append(URLEncoder.encode(it, "UTF-8")) }
        if (sort != null && sort.isNotBlank()) query.append("&sort=").append(sort)
        // The full path, query included, is also the cache key, so each filter combination is
        // cached separately.
        val path = "/workouts" + query.toString()
        return cacheFirst(path, onCached, { parseWorkoutList(it) }) { request("GET", path, null, token) }
    }

    suspend fun getWorkout(token: String, id: String): WorkoutTemplate = withContext(Dispatchers.IO) {
        getWorkoutIo(id, token)
    }

    /** Workout request body. The name is cut to 120 characters; a null or
     *  blank description is sent as JSON null. */
    fun workoutBody(
        name: String,
        description: String?,
        sport: String,
        targetTags: List<String>,
        steps: List<WorkoutStep>,
    ): JSONObject = JSONObject().apply {
        // Names longer than 120 characters are cut to their first 120 characters.
        put("name", name.take(120))
        // JSONObject.NULL keeps the key present with a JSON null, because org.json's put with a
        // plain null removes the key instead.
        if (!description.isNullOrBlank()) put("description", description) else put("description", JSONObject.NULL)
        put("sport", sport)
        put("target_tags", JSONArray().apply { targetTags.forEach { t -> put(t) } })
        // Steps are serialised in list order through each step's toJson.
        put("steps", JSONArray().apply { steps.forEach { s -> put(s.toJson()) } })
    }

    suspend fun createWorkout(token: String, body: JSONObject): WorkoutTemplate? = withContext(Dispatchers.IO) {
        createWorkoutBlock(body, token)
    }

    suspend fun updateWorkout(token: String, id: String, body: JSONObject): WorkoutTemplate = withContext(Dispatchers.IO) {
        updateWorkoutIo(id, body, token)
    }

    suspend fun deleteWorkout(token: String, id: String): Boolean = withContext(Dispatchers.IO) {
        deleteWorkoutBlock(id, token)
    }

    suspend fun copyWorkout(token: String, id: String): WorkoutTemplate? = withContext(Dispatchers.IO) {
        copyWorkoutIo(id, token)
    }

    suspend fun sendWorkout(token: String, id: String, device: String): WorkoutSendResult = withContext(Dispatchers.IO) {
        sendWorkoutIo(id, device, token)
    }

    suspend fun scheduleWorkout(token: String, id: String, dateIso: String): Boolean = withContext(Dispatchers.IO) {
        scheduleWorkoutIo(id, dateIso, token)
    }

    // ---- Home metrics ----
    suspend fun homeMetrics(token: String, onCached: ((HomeMetrics) -> Unit)? = null): HomeMetrics =
        cacheFirst("/profile/home/metrics", onCached, { parseHomeMetrics(JSONObject(it)) }) {
            request("GET", "/profile/home/metrics", null, token)
        }

    internal fun parseHomeMetrics(o: JSONObject): HomeMetrics {
        // A missing section reads as an empty object; has_data tells whether it carries values.
        fun sec(key: String): JSONObject = o.optJSONObject(key) ?: JSONObject()
        // has_data defaults to false, so a section missing from the response (replaced by an empty
        // object) reads as having no data.
        fun hasData(section: JSONObject): Boolean = section.optBoolean("has_data", false)

        val sourcesSec = sec("sources")
        val readinessSec = sec("readiness")
        val energySec = sec("energy")
        val statusSec = sec("training_status")
        val loadFocusSec = sec("load_focus")
        // The target may be absent; the low and high defaults are applied when the focus card is
        // built below.
        val loadTarget = loadFocusSec.optJSONObject("target")
        val intensitySec = sec("intensity_minutes")
        val fitnessAgeSec = sec("fitness_age")
        val sleepSec = sec("sleep")
        val recoverySec = sec("recovery")
        val dailySec = sec("daily")
        val deviceLoadSec = sec("device_load")
        val engineSec = sec("engine")
        // Nights that are not JSON objects are skipped; hours, score and source stay null when
        // missing.
        val nights = buildList {
            val arr = sleepSec.optJSONArray("nights")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val n = arr.optJSONObject(i) ?: continue
                    add(HomeSleepNight(n.optString("date"), n.optDoubleOrNull("hours"), n.optIntOrNull("score"), n.optStringOrNull("source")))
                }
            }
        }
        // strava, suunto, coros and garmin default to false. garmin_watch and health_connect are
        // tri-state: null when the key is absent or JSON null, otherwise the stored boolean.
        val sources = HomeSources(
            sourcesSec.optBoolean("strava", false),
            sourcesSec.optBoolean("suunto", false),
            sourcesSec.optBoolean("coros", false),
            sourcesSec.optBoolean("garmin", false),
            if (sourcesSec.has("garmin_watch") && !sourcesSec.isNull("garmin_watch")) sourcesSec.optBoolean("garmin_watch") else null,
            if (sourcesSec.has("health_connect") && !sourcesSec.isNull("health_connect")) sourcesSec.optBoolean("health_connect") else null,
        )
        val readiness = HomeReadiness(
            hasData(readinessSec),
            readinessSec.optStringOrNull("reason"),
            readinessSec.optIntOrNull("score"),
            readinessSec.optStringOrNull("band"),
            readinessSec.optStringOrNull("source"),
        )
        val energy = HomeEnergy(
            hasData(energySec),
            energySec.optIntOrNull("score"),
            energySec.optStringOrNull("date"),
            energySec.optIntOrNull("device_high"),
            energySec.optIntOrNull("device_low"),
            energySec.optStringOrNull("device_source"),
            energySec.optStringOrNull("device_date"),
        )
        val status = HomeTrainingStatus(
            hasData(statusSec),
            statusSec.optStringOrNull("status"),
            statusSec.optStringOrNull("date"),
            statusSec.optStringOrNull("device_status"),
            statusSec.optStringOrNull("device_source"),
        )
        // When the target object or its fields are missing, the split defaults to 80 for low and
        // 20 for high.
        val focus = HomeLoadFocus(
            hasData(loadFocusSec),
            loadFocusSec.optIntOrNull("low"),
            loadFocusSec.optIntOrNull("high"),
            loadFocusSec.optIntOrNull("anaerobic"),
            loadFocusSec.optIntOrNull("minutes"),
            loadTarget?.optIntOrNull("low") ?: 80,
            loadTarget?.optIntOrNull("high") ?: 20,
        )
        // The weekly target defaults to 150 minutes when the section gives none.
        val minutes = HomeIntensityMinutes(
            hasData(intensitySec),
            intensitySec.optIntOrNull("week"),
            intensitySec.optIntOrNull("target") ?: 150,
        )
        val age = HomeFitnessAge(
            hasData(fitnessAgeSec),
            fitnessAgeSec.optIntOrNull("years"),
            fitnessAgeSec.optIntOrNull("actual_age"),
        )
        // health_flag is read from the top level of the response, not from a section.
        val healthFlag = o.optStringOrNull("health_flag")
        val sleep = HomeSleep(
            hasData(sleepSec),
            sleepSec.optStringOrNull("reason"),
            sleepSec.optStringOrNull("date"),
            sleepSec.optIntOrNull("score"),
            sleepSec.optDoubleOrNull("hours"),
            sleepSec.optDoubleOrNull("deep_pct"),
            sleepSec.optDoubleOrNull("light_pct"),
            sleepSec.optDoubleOrNull("rem_pct"),
            sleepSec.optDoubleOrNull("awake_pct"),
            sleepSec.optIntOrNull("hr_avg"),
            sleepSec.optStringOrNull("source"),
            nights,
        )
        val recoveryCard = HomeRecovery(
            hasData(recoverySec),
            recoverySec.optIntOrNull("device_pct"),
            recoverySec.optStringOrNull("device_level"),
            recoverySec.optStringOrNull("source"),
            recoverySec.optStringOrNull("date"),
        )
        val daily = HomeDaily(
            hasData(dailySec),
            dailySec.optStringOrNull("date"),
            dailySec.optIntOrNull("steps"),
            dailySec.optIntOrNull("calories_kcal"),
            dailySec.optIntOrNull("stress_avg"),
            dailySec.optDoubleOrNull("resp_rate_avg"),
            dailySec.optDoubleOrNull("spo2_avg"),
            dailySec.optIntOrNull("exercise_min"),
            dailySec.optStringOrNull("source"),
        )
        val load = HomeDeviceLoad(
            hasData(deviceLoadSec),
            deviceLoadSec.optDoubleOrNull("short"),
            deviceLoadSec.optDoubleOrNull("long"),
            deviceLoadSec.optDoubleOrNull("ratio"),
            deviceLoadSec.optStringOrNull("status"),
            deviceLoadSec.optStringOrNull("source"),
        )
        val engine = HomeEngine(
            hasData(engineSec),
            engineSec.optDoubleOrNull("engine"),
            engineSec.optStringOrNull("threshold_pace"),
            engineSec.optDoubleOrNull("device_vo2max"),
            engineSec.optStringOrNull("device_source"),
            engineSec.optStringOrNull("device_threshold_pace"),
        )
        // HomeMetrics is built positionally, so this argument order must match its constructor; a
        // missing top-level date gives an empty string.
        return HomeMetrics(o.optString("date"), sources, readiness, energy, status, focus, minutes, age, healthFlag,
            sleep, recoveryCard, daily, load, engine)
    }

    /**
     * getActivityFeedback returns this type; exists is the only non-null field, and each score and
     * label may be null.
     */
    data class ActivityFeedback(
        val exists: Boolean,
        val rpe: Int?,
        val legHeaviness: Int?,
        val soreness: Int?,
        val breathingStrain: Int?,
        val responseLabel: String?,
        val recoveryHours: Int?,
    )

    /**
     * kuraChat returns this type; the reply text and the suggestion list are non-null, while the
     * workout label, zone and duration may each be null.
     */
    data class KuraChatReply(
        val reply: String,
        val workoutLabel: String?,
        val workoutZone: String?,
        val workoutDuration: Int?,
        val suggestions: List<String>,
    )

}

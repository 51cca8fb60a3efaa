/*
 * Holds user segments and their efforts as two in-memory lists in a singleton, loads them once
 * from SharedPreferences in init, and rewrites both in full as JSON after each change.
 * createSegment stores a segment along with a first effort taken from the same points.
 * matchAndRecord scans a run against each segment and appends any efforts it finds, flagging new
 * bests against efforts stored earlier. Segments and efforts draw ids from one shared counter.
 * Until init runs, prefs is null, so changes stay in memory only and reads start from empty lists.
 */
package com.ellavio.aisri.data

import android.content.Context
import android.content.SharedPreferences
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps user-defined segments (a start-to-finish leg of a route) and the
 * efforts recorded on them, persisted as JSON in SharedPreferences.
 */
object SegmentStore {

    private const val PREF = "ellavio_segments"
    private const val KEY_SEGMENTS = "segments_v1"
    private const val KEY_EFFORTS = "efforts_v1"

    private var prefs: SharedPreferences? = null
    private var initialized = false

    private var segments: MutableList<Segment> = mutableListOf()
    private var efforts: MutableList<SegmentEffort> = mutableListOf()
    /**
     * A single counter for both lists, so no segment id equals any effort id.
     */
    private var nextId: Long = 1L

    /**
     * A run point within this many metres of a segment's first or last point counts as reaching
     * it.
     */
    private const val MATCH_RADIUS_M = 40.0

    fun init(ctx: Context) {
        // Later calls return at once, even with another context, so the lists are never reloaded
        // over unsaved changes.
        if (initialized) return
        initialized = true
        prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val rawS = prefs?.getString(KEY_SEGMENTS, null)
        val rawE = prefs?.getString(KEY_EFFORTS, null)
        segments = if (rawS != null) decodeSegments(rawS).toMutableList() else mutableListOf()
        efforts = if (rawE != null) decodeEfforts(rawE).toMutableList() else mutableListOf()
        val ids = (segments.map { it.id } + efforts.map { it.id })
        // One past the largest stored id of either kind: segments 1 and 3 with efforts 2 and 4
        // give 5, and empty storage gives 1.
        nextId = (ids.maxOrNull() ?: 0L) + 1L
    }

    /**
     * Sorts by the stored timestamp text, descending, so the order follows string comparison of
     * the ISO values.
     */
    fun allSegments(): List<Segment> = segments.sortedByDescending { it.createdAtIso }

    fun segment(id: Long): Segment? = segments.find { it.id == id }

    fun effortsFor(segmentId: Long): List<SegmentEffort> =
        efforts.filter { it.segmentId == segmentId }.sortedBy { it.durationS }

    fun bestEffort(segmentId: Long): SegmentEffort? =
        effortsFor(segmentId).minByOrNull { it.durationS }

    fun effortCount(segmentId: Long): Int = efforts.count { it.segmentId == segmentId }

    /** Create a segment from a contiguous chunk of run points. The first
     *  point becomes segment.start, the last becomes segment.end; intermediate
     *  points define the path. Returns null if there are fewer than 2 points. */
    fun createSegment(
        name: String,
        points: List<Triple<Double, Double, Int>>,
        activityName: String = "This run"
    ): Segment? {
        // With fewer than two points, nothing is stored.
        if (points.size < 2) return null
        val latLon = points.map { it.first to it.second }
        val dist = pathDistanceM(latLon)
        val s = Segment(
            id = nextId++,
            name = name,
            points = latLon,
            distanceM = dist,
            createdAtIso = java.time.OffsetDateTime.now().toString()
        )
        segments.add(s)
        // The difference of the third components is the duration: 120 and 300 give 180 seconds,
        // and a zero or negative difference becomes 1.
        val endIdx = points.last().third - points.first().third
        efforts.add(SegmentEffort(
            id = nextId++,
            segmentId = s.id,
            durationS = endIdx.coerceAtLeast(1),
            dateIso = java.time.OffsetDateTime.now().toString(),
            activityName = activityName
        ))
        persist()
        return s
    }

    fun deleteSegment(id: Long) {
        segments.removeAll { it.id == id }
        // Drops the segment's efforts as well, so none is left pointing at a removed id.
        efforts.removeAll { it.segmentId == id }
        persist()
    }

    /** Match a run's points against every segment, returning efforts found.
     *  Crude linear-scan: for each segment, find the first run index whose
     *  position is within [MATCH_RADIUS_M] of segment.start, then walk
     *  forward until within MATCH_RADIUS_M of segment.end. */
    fun matchAndRecord(
        points: List<Triple<Double, Double, Int>>,
        activityName: String = "Run"
    ): List<MatchResult> {
        if (points.size < 2 || segments.isEmpty()) return emptyList()
        val out = mutableListOf<MatchResult>()
        for (s in segments) {
            val (sLat, sLon) = s.points.first()
            val (eLat, eLon) = s.points.last()
            // Only the segment's first and last points are compared; the intermediate path points
            // play no part in matching.
            val startIdx = points.indexOfFirst { haversineM(it.first, it.second, sLat, sLon) <= MATCH_RADIUS_M }
            if (startIdx < 0) continue
            // The end is searched only after startIdx, so it must come later in the run. If none
            // is found the segment is skipped, and each segment yields at most one effort per
            // call.
            val endIdx = ((startIdx + 1)..(points.size - 1)).firstOrNull { i ->
                haversineM(points[i].first, points[i].second, eLat, eLon) <= MATCH_RADIUS_M
            } ?: continue
            val durationS = (points[endIdx].third - points[startIdx].third).coerceAtLeast(1)
            // Read before the new effort is added, so the comparison is only against earlier
            // efforts. With a prior best of 200, a new 199 is a best and a tie of 200 is not.
            val priorBest = bestEffort(s.id)?.durationS
            val e = SegmentEffort(
                id = nextId++,
                segmentId = s.id,
                durationS = durationS,
                dateIso = java.time.OffsetDateTime.now().toString(),
                activityName = activityName
            )
            efforts.add(e)
            out.add(
                MatchResult(
                    segment = s,
                    effort = e,
                    isNewBest = priorBest == null || durationS < priorBest
                )
            )
        }
        // Storage is touched only when at least one segment matched.
        if (out.isNotEmpty()) persist()
        return out
    }

    data class MatchResult(
        val segment: Segment,
        val effort: SegmentEffort,
        val isNewBest: Boolean
    )

    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        /**
         * Mean Earth radius in metres, so results are in metres.
         */
        val r = 6_371_000.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLambda = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2) +
            Math.cos(phi1) * Math.cos(phi2) *
            Math.sin(dLambda / 2) * Math.sin(dLambda / 2)
        /**
         * Great-circle distance, where a is the haversine of the central angle.
         */
        return 2 * r * Math.asin(Math.sqrt(a))
    }

    private fun pathDistanceM(points: List<Pair<Double, Double>>): Double {
        var total = 0.0
        // Sums the straight legs between consecutive points, so a single point gives 0.
        for (i in 1 until points.size) {
            total += haversineM(
                points[i - 1].first, points[i - 1].second,
                points[i].first, points[i].second
            )
        }
        return total
    }

    // ── Persistence ────────────────────────────────────────────────

    private fun persist() {
        // Both keys go in one edit, and apply writes in the background without waiting for the
        // result.
        prefs?.edit()
            ?.putString(KEY_SEGMENTS, encodeSegments(segments))
            ?.putString(KEY_EFFORTS, encodeEfforts(efforts))
            ?.apply()
    }

    private fun encodeSegments(list: List<Segment>): String {
        val arr = JSONArray()
        for (s in list) {
            val o = JSONObject()
            o.put("id", s.id)
            o.put("name", s.name)
            o.put("distanceM", s.distanceM)
            o.put("createdAtIso", s.createdAtIso)
            val pts = JSONArray()
            for ((lat, lon) in s.points) {
                // Each point is stored as a two-element array, [lat, lon].
                pts.put(JSONArray().apply { put(lat); put(lon) })
            }
            o.put("points", pts)
            arr.put(o)
        }
        return arr.toString()
    }

    private fun decodeSegments(raw: String): List<Segment> {
        // A malformed string throws JSONException, which propagates out of init.
        val arr = JSONArray(raw)
        val out = mutableListOf<Segment>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val ptsArr = o.getJSONArray("points")
            val pts = mutableListOf<Pair<Double, Double>>()
            for (j in 0 until ptsArr.length()) {
                val pair = ptsArr.getJSONArray(j)
                pts.add(pair.getDouble(0) to pair.getDouble(1))
            }
            out.add(
                Segment(
                    id = o.getLong("id"),
                    name = o.getString("name"),
                    distanceM = o.optDouble("distanceM", 0.0),
                    createdAtIso = o.getString("createdAtIso"),
                    points = pts
                )
            )
        }
        return out
    }

    private fun encodeEfforts(list: List<SegmentEffort>): String {
        val arr = JSONArray()
        for (e in list) {
            val o = JSONObject()
            o.put("id", e.id)
            o.put("segmentId", e.segmentId)
            o.put("durationS", e.durationS)
            o.put("dateIso", e.dateIso)
            o.put("activityName", e.activityName)
            arr.put(o)
        }
        return arr.toString()
    }

    private fun decodeEfforts(raw: String): List<SegmentEffort> {
        val arr = JSONArray(raw)
        val out = mutableListOf<SegmentEffort>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                SegmentEffort(
                    id = o.getLong("id"),
                    segmentId = o.getLong("segmentId"),
                    durationS = o.getInt("durationS"),
                    dateIso = o.getString("dateIso"),
                    activityName = o.optString("activityName", "Run")
                )
            )
        }
        return out
    }
}

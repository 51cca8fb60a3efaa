/*
 * Stand-in backend (see BackendServer.kt): reads uploaded activity files — FIT (binary), TCX and GPX (XML),
 * optionally gzipped — into the points, distance and times an activity needs.
 */
package com.ellavio.aisri.stubs

import java.io.ByteArrayInputStream
import java.time.Instant
import java.util.zip.GZIPInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ParsedFile(val name: String?, val sport: String, val start: Instant, val distanceM: Double, val movingS: Int, val elapsedS: Int,
                 val avgHr: Double?, val maxHr: Double?, val calories: Double?, val points: List<Pt>)

object Files {
    fun parse(fileName: String, data0: ByteArray): ParsedFile {
        val data = if (data0.size > 2 && data0[0] == 0x1f.toByte() && data0[1] == 0x8b.toByte())
            GZIPInputStream(ByteArrayInputStream(data0)).readBytes() else data0
        val n = fileName.lowercase().removeSuffix(".gz")
        return try {
            when {
                n.endsWith(".fit") -> fit(data)
                n.endsWith(".tcx") -> tcx(data)
                n.endsWith(".gpx") -> gpx(data)
                else -> throw HttpError(400, "Supported files: .fit, .gpx, .tcx")
            }
        } catch (e: HttpError) { throw e } catch (e: Exception) {
            throw HttpError(400, "Could not read $fileName: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Fills cumulative distance from positions when the file carries none, and totals the times. */
    private fun finish(name: String?, sport: String, raw: List<Pt>, distTotal: Double?, timer: Double?, hrAvg: Double?, hrMax: Double?, cal: Double?): ParsedFile {
        val pts = ArrayList<Pt>()
        var cum = 0.0
        var prev: Pt? = null
        for (p in raw) {
            if (prev?.lat != null && p.lat != null) cum += haversine(prev.lat!!, prev.lng!!, p.lat, p.lng!!)
            if (p.lat != null) prev = p
            pts += Pt(p.lat, p.lng, p.t, p.dist ?: cum, p.ele, p.hr, p.cad)
        }
        if (pts.none { it.t != null }) throw HttpError(400, "The file has no timed track points")
        val t0 = pts.first { it.t != null }.t!!
        val rel = pts.map { Pt(it.lat, it.lng, it.t?.minus(t0), it.dist, it.ele, it.hr, it.cad) }
        val dist = distTotal ?: rel.mapNotNull { it.dist }.maxOrNull() ?: 0.0
        val elapsed = rel.mapNotNull { it.t }.maxOrNull() ?: 0.0
        var moving = 0.0
        for (i in 1 until rel.size) {
            val a = rel[i - 1]; val b = rel[i]
            val dt = (b.t ?: continue) - (a.t ?: continue); val dd = (b.dist ?: 0.0) - (a.dist ?: 0.0)
            if (dt in 0.0..30.0 && (dd / dt.coerceAtLeast(0.001)) >= 0.3) moving += dt
        }
        val hrs = rel.mapNotNull { it.hr }
        return ParsedFile(name, sport, Instant.ofEpochMilli((t0 * 1000).toLong()), dist, (timer ?: moving.takeIf { it > 0 } ?: elapsed).toInt(),
            elapsed.toInt(), hrAvg ?: hrs.takeIf { it.isNotEmpty() }?.average(), hrMax ?: hrs.maxOrNull(), cal, rel)
    }

    private fun sportOf(s: String?): String = when {
        s == null -> "Run"
        s.contains("run", true) -> "Run"
        s.contains("bik", true) || s.contains("cycl", true) || s.contains("ride", true) -> "Ride"
        s.contains("walk", true) || s.contains("hik", true) -> "Walk"
        s.contains("swim", true) -> "Swim"
        s.contains("strength", true) || s.contains("training", true) -> "WeightTraining"
        else -> "Run"
    }

    private fun xml(data: ByteArray): Element {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = true
        runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        return f.newDocumentBuilder().parse(ByteArrayInputStream(data)).documentElement
    }

    private fun Element.all(tag: String): List<Element> = getElementsByTagNameNS("*", tag).let { l -> (0 until l.length).map { l.item(it) as Element } }
    private fun Element.text(tag: String): String? = all(tag).firstOrNull()?.textContent?.trim()?.ifBlank { null }
    private fun time(s: String?): Double? = s?.let { runCatching { Instant.parse(it).toEpochMilli() / 1000.0 }.getOrNull() }

    fun gpx(data: ByteArray): ParsedFile {
        val root = xml(data)
        val trk = root.all("trk").firstOrNull()
        val pts = root.all("trkpt").map { e ->
            Pt(e.getAttribute("lat").toDoubleOrNull(), e.getAttribute("lon").toDoubleOrNull(), time(e.text("time")), null,
                e.text("ele")?.toDoubleOrNull(), e.text("hr")?.toDoubleOrNull(), e.text("cad")?.toDoubleOrNull())
        }
        return finish(trk?.text("name") ?: root.all("metadata").firstOrNull()?.text("name"), sportOf(trk?.text("type")), pts, null, null, null, null, null)
    }

    fun tcx(data: ByteArray): ParsedFile {
        val root = xml(data)
        val act = root.all("Activity").firstOrNull() ?: throw HttpError(400, "No Activity in the TCX file")
        val laps = act.all("Lap")
        val pts = act.all("Trackpoint").map { e ->
            val pos = e.all("Position").firstOrNull()
            Pt(pos?.text("LatitudeDegrees")?.toDoubleOrNull(), pos?.text("LongitudeDegrees")?.toDoubleOrNull(), time(e.text("Time")),
                e.text("DistanceMeters")?.toDoubleOrNull(), e.text("AltitudeMeters")?.toDoubleOrNull(),
                e.all("HeartRateBpm").firstOrNull()?.text("Value")?.toDoubleOrNull(),
                (e.text("RunCadence") ?: e.text("Cadence"))?.toDoubleOrNull())
        }
        fun lapSum(tag: String) = laps.mapNotNull { l -> l.childNodes.let { c -> (0 until c.length).map { c.item(it) } }
            .firstOrNull { it.localName == tag }?.textContent?.trim()?.toDoubleOrNull() }.takeIf { it.isNotEmpty() }?.sum()
        return finish(act.text("Notes"), sportOf(act.getAttribute("Sport")), pts, lapSum("DistanceMeters"), lapSum("TotalTimeSeconds"),
            null, null, lapSum("Calories"))
    }

    // ---- FIT: definition and data messages; record (20) and session (18) are the ones read ----

    private class Def(val global: Int, val big: Boolean, val fields: List<Triple<Int, Int, Int>>, val devBytes: Int)

    fun fit(d: ByteArray): ParsedFile {
        if (d.size < 12) throw HttpError(400, "Not a FIT file")
        val hs = d[0].toInt() and 0xff
        if (String(d, 8, 4, Charsets.US_ASCII) != ".FIT") throw HttpError(400, "Not a FIT file")
        val end = (hs + le(d, 4, 4)).coerceAtMost(d.size.toLong()).toInt()
        val defs = HashMap<Int, Def>()
        val pts = ArrayList<Pt>()
        val session = HashMap<Int, Long>()
        var sessionSport: Long? = null
        var lastTs = 0L
        var i = hs
        while (i < end) {
            val h = d[i].toInt() and 0xff; i++
            if (h and 0x80 != 0) {                       // compressed-timestamp data message
                val def = defs[(h shr 5) and 3] ?: throw HttpError(400, "Bad FIT record")
                val off = (h and 0x1f).toLong()
                lastTs = (lastTs and 0x1fL.inv()) + off + (if (off < (lastTs and 0x1f)) 0x20 else 0)
                i = readData(d, i, def) { v -> if (def.global == 20) pts += point(v, lastTs) }
            } else if (h and 0x40 != 0) {                // definition message
                val dev = h and 0x20 != 0
                val big = d[i + 1].toInt() == 1
                val global = if (big) ((d[i + 2].toInt() and 0xff) shl 8) or (d[i + 3].toInt() and 0xff) else le(d, i + 2, 2).toInt()
                val n = d[i + 4].toInt() and 0xff
                i += 5
                val fields = (0 until n).map { k -> Triple(d[i + 3 * k].toInt() and 0xff, d[i + 3 * k + 1].toInt() and 0xff, d[i + 3 * k + 2].toInt() and 0xff) }
                i += 3 * n
                var devBytes = 0
                if (dev) { val m = d[i].toInt() and 0xff; i++; for (k in 0 until m) devBytes += d[i + 3 * k + 1].toInt() and 0xff; i += 3 * m }
                defs[h and 0x0f] = Def(global, big, fields, devBytes)
            } else {
                val def = defs[h and 0x0f] ?: throw HttpError(400, "Bad FIT record")
                i = readData(d, i, def) { v ->
                    v[253]?.let { lastTs = it }
                    when (def.global) {
                        20 -> pts += point(v, lastTs)
                        18 -> { session.putAll(v); sessionSport = v[5] }
                    }
                }
            }
        }
        val sport = when (sessionSport?.toInt()) { 1, null -> "Run"; 2 -> "Ride"; 11, 17 -> "Walk"; 5 -> "Swim"; 10, 4 -> "WeightTraining"; else -> "Workout" }
        return finish(null, sport, pts, session[9]?.let { it / 100.0 }, session[8]?.let { it / 1000.0 },
            session[16]?.toDouble(), session[17]?.toDouble(), session[11]?.toDouble())
    }

    private fun point(v: Map<Int, Long>, ts: Long): Pt {
        fun semi(x: Long?) = x?.let { it.toInt() * (180.0 / 2147483648.0) }
        val alt = (v[78] ?: v[2])?.let { it / 5.0 - 500 }
        val cad = v[4]?.let { (it + (v[53] ?: 0) / 128.0) * 2 }     // FIT running cadence counts one foot
        return Pt(semi(v[0]), semi(v[1]), (ts + 631065600L).toDouble(), v[5]?.let { it / 100.0 }, alt, v[3]?.toDouble(), cad)
    }

    /** Reads one data message; invalid (all-ones) values are left out. Returns the next offset. */
    private fun readData(d: ByteArray, start: Int, def: Def, use: (Map<Int, Long>) -> Unit): Int {
        var i = start
        val v = HashMap<Int, Long>()
        for ((num, size, type) in def.fields) {
            if (size in 1..4 && i + size <= d.size) {
                var x = 0L
                for (k in 0 until size) {
                    val b = (d[i + (if (def.big) k else size - 1 - k)].toLong() and 0xff)
                    x = (x shl 8) or b
                }
                val base = type and 0x1f
                val invalid = when (base) {
                    0, 2, 10 -> x == 0xffL                       // enum, uint8, uint8z(0 handled below)
                    1 -> x == 0x7fL
                    3 -> x == 0x7fffL
                    4 -> x == 0xffffL
                    5 -> x == 0x7fffffffL
                    6 -> x == 0xffffffffL
                    else -> false
                } || (base in listOf(10, 11, 12) && x == 0L)
                if (!invalid) v[num] = when (base) { 1 -> x.toByte().toLong(); 3 -> x.toShort().toLong(); 5 -> x.toInt().toLong(); else -> x }
            }
            i += size
        }
        i += def.devBytes
        use(v)
        return i
    }

    private fun le(d: ByteArray, at: Int, n: Int): Long { var x = 0L; for (k in n - 1 downTo 0) x = (x shl 8) or (d[at + k].toLong() and 0xff); return x }
}

/*
 * Stand-in backend (see BackendServer.kt): the in-memory state — accounts, tokens, activities, posts,
 * challenges, races — and the small formatting helpers the handlers share.
 */
package com.ellavio.aisri.stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

class Goal(var raceType: String, var targetS: Int?, var date: String?)
class VdotRec(val date: String, val vdot: Double, val source: String)
class InboxEv(val id: String, val type: String, val title: String, val body: String?, val at: String, val link: String?, var read: Boolean = false)
class Note(val coachId: String, val message: String, val at: String, var seen: Boolean = false)

class User(val id: String, var email: String, var pwSalt: String, var pwHash: String, var name: String) {
    var role = "athlete"
    var verified = false
    var lang = "en"
    var sport = "running"
    var age: Int? = null
    var gender: String? = null
    var country: String? = null
    var weeklyKm: Double? = null
    var runningLevel: String? = null
    var coachingTone: String? = null
    var bio: String? = null
    var avatarUrl: String? = null
    val connected = linkedSetOf<String>()
    /** Weekly template: day key (mon..sun) → {rest,long_run,am[],pm[]}. */
    val schedule = JSONObject()
    var experience: String? = null
    var intake: JSONObject? = null
    var goal: Goal? = null
    val vdots = ArrayList<VdotRec>()
    /** Logged race results: distance key → (seconds, date). */
    val races = LinkedHashMap<String, Pair<Int, String>>()
    val assessments = ArrayList<JSONObject>()
    val checkins = TreeMap<String, JSONObject>()
    val health = TreeMap<String, JSONObject>()
    /** Per-date plan overrides: {workout_type,label,distance_km,duration_min,zone,reason,structure,provenance}. */
    val plans = HashMap<String, JSONObject>()
    val deviceTokens = linkedSetOf<String>()
    /** Workouts sent to a device: (device, workout id). */
    val sentWorkouts = ArrayList<Pair<String, String>>()
    val following = linkedSetOf<String>()
    val coaches = linkedSetOf<String>()
    val inbox = ArrayList<InboxEv>()
    val notes = ArrayList<Note>()
    val chat = ArrayList<Pair<String, String>>()
    val created: String = Store.nowIso()
    val initials get() = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifBlank { "?" }
}

class Pt(val lat: Double?, val lng: Double?, val t: Double?, val dist: Double? = null, val ele: Double? = null,
         val hr: Double? = null, val cad: Double? = null)

class Comment(val id: String, val authorId: String, val body: String, val at: String)

class Activity(val id: Long, val userId: String, var name: String, val sport: String, val start: Instant, val date: LocalDate,
               val distanceM: Double, val movingS: Int, val elapsedS: Int, val avgHr: Double?, val maxHr: Double?,
               val rpe: Int?, val source: String, val points: List<Pt>) {
    var feedback: JSONObject? = null
    val kudos = linkedSetOf<String>()
    val comments = ArrayList<Comment>()
    var pushedStrava = false
    val isRun get() = sport == "Run"
    val km get() = distanceM / 1000.0
    val minutes get() = movingS / 60.0
}

class Post(val id: String, val authorId: String, val text: String?, val photo: String?, val sport: String?, val activityId: Long?, val at: String) {
    val kudos = linkedSetOf<String>()
    val comments = ArrayList<Comment>()
}

object Store {
    val zone: ZoneId get() = ZoneId.systemDefault()
    private val rnd = SecureRandom()
    private var seq = 1000L
    /** Bumped by every request that may change state; derived values are cached against it. */
    var version = 0L
    fun nextId(): Long = ++seq

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val activities = LinkedHashMap<Long, Activity>()
    val posts = ArrayList<Post>()
    val releases = ArrayList<JSONObject>()
    /** Mail the server "sent": kind → email → payload (token or link). */
    private val mail = HashMap<String, HashMap<String, JSONObject>>()

    fun today(): LocalDate = LocalDate.now(zone)
    fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun token(bytes: Int = 24): String = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun hash(pw: String, salt: String): String {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return f.generateSecret(PBEKeySpec(pw.toCharArray(), salt.toByteArray(), 5000, 256)).encoded.joinToString("") { "%02x".format(it) }
    }

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun user(id: String): User = users[id] ?: throw HttpError(404, "Athlete not found")

    fun authUser(header: String?): User {
        val t = header?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
            ?: throw HttpError(401, "Not authenticated")
        return tokens[t]?.let { users[it] } ?: throw HttpError(401, "Invalid or expired token")
    }

    /** Writes a mail to the log (there is no mail service here) and keeps it for the test-facing functions. */
    fun sendMail(kind: String, email: String, subject: String, payload: JSONObject) {
        mail.getOrPut(kind) { HashMap() }[email.lowercase()] = payload
        BackendServer.log("mail to $email — $subject: " + payload.keys().asSequence().joinToString(", ") { "$it ${payload.opt(it)}" })
    }

    fun lastMail(kind: String, email: String): JSONObject = mail[kind]?.get(email.lowercase()) ?: JSONObject()

    fun acts(u: User): List<Activity> = activities.values.filter { it.userId == u.id }.sortedByDescending { it.start }
    fun runs(u: User): List<Activity> = acts(u).filter { it.isRun }
    fun actsBetween(u: User, from: LocalDate, to: LocalDate) = acts(u).filter { !it.date.isBefore(from) && !it.date.isAfter(to) }
    fun kmBetween(u: User, from: LocalDate, to: LocalDate) = actsBetween(u, from, to).filter { it.isRun }.sumOf { it.km }
    fun weekStart(d: LocalDate): LocalDate = d.minusDays((d.dayOfWeek.value - 1).toLong())

    fun inboxEvent(u: User, type: String, title: String, body: String?, link: String? = null) {
        u.inbox += InboxEv("ev${nextId()}", type, title, body, nowIso(), link)
    }

    fun ownActivity(u: User, id: Long): Activity =
        activities[id]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Activity not found")

    /** An activity the caller may see: own, or of an athlete they coach, or of someone in their squad. */
    fun visibleActivity(u: User, id: Long): Activity {
        val a = activities[id] ?: throw HttpError(404, "Activity not found")
        val owner = users[a.userId]
        if (a.userId == u.id || u.id in (owner?.coaches ?: emptySet<String>()) || a.userId in u.following || u.role == "admin") return a
        if (owner != null && owner.coaches.any { it in u.coaches || it == u.id }) return a
        throw HttpError(404, "Activity not found")
    }

    fun seed() {
        Challenges.seed()
        Library.seed()
    }
}

// ---- Formatting ----

fun r1(x: Double): Double = Math.round(x * 10) / 10.0
fun r2(x: Double): Double = Math.round(x * 100) / 100.0

/** seconds → "H:MM:SS" or "M:SS". */
fun clock(sec: Int): String {
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** seconds per km → "m:ss/km". */
fun paceStr(secPerKm: Double?): String? = secPerKm?.takeIf { it.isFinite() && it > 0 }?.let { "${clock(it.toInt())}/km" }

fun paceOf(distM: Double, s: Int): Double? = if (distM > 0 && s > 0) s / (distM / 1000.0) else null

fun isoDate(d: LocalDate): String = d.format(DateTimeFormatter.ISO_LOCAL_DATE)

fun parseDate(s: String?): LocalDate? = s?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** "H:MM:SS" / "M:SS" → seconds. */
fun hms(t: String?): Int? {
    val p = t?.split(":")?.map { it.trim().toIntOrNull() ?: return null } ?: return null
    return when (p.size) { 1 -> p[0]; 2 -> p[0] * 60 + p[1]; 3 -> p[0] * 3600 + p[1] * 60 + p[2]; else -> null }
}

/** Google encoded polyline (precision 5), as data/Polyline.kt decodes it. */
fun encodePolyline(pts: List<Pair<Double, Double>>): String {
    val sb = StringBuilder()
    var pLat = 0; var pLng = 0
    fun enc(v: Int) {
        var x = if (v < 0) (v shl 1).inv() else v shl 1
        while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f)) + 63).toChar()); x = x shr 5 }
        sb.append((x + 63).toChar())
    }
    for ((lat, lng) in pts) {
        val a = Math.round(lat * 1e5).toInt(); val b = Math.round(lng * 1e5).toInt()
        enc(a - pLat); enc(b - pLng); pLat = a; pLng = b
    }
    return sb.toString()
}

fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * r * Math.asin(Math.sqrt(a))
}

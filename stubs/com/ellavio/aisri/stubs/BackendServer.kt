/*
 * Stand-in for the app's REST backend (ApiClient.BASE), which can't be had here.
 *
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver, org.json for bodies) that keeps its
 * state in memory and answers the client's own paths, methods and JSON keys (../shared/maps/api.md).
 * Everything it shows is computed from what users posted; mail it would send (verification links,
 * password-reset tokens, coach invites) is written to its log (System.out) instead.
 * Tests call BackendServer.start(), which also points ApiClient.BASE (system property "ellavio.api.base")
 * at it. The files next to this one hold the handlers by area.
 */
package com.ellavio.aisri.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** An error answered as `{"detail": ...}` with [code] (and extra headers, e.g. Retry-After). */
class HttpError(val code: Int, val detail: String, val headers: Map<String, String> = emptyMap()) : RuntimeException(detail)

/** A reply other than 200 + JSON. */
class Reply(val code: Int, val body: Any?, val headers: Map<String, String> = emptyMap(), val type: String = "application/json")

/** One request as a handler sees it. */
class Req(val method: String, val path: String, val query: Map<String, String>, val params: Map<String, String>,
          val raw: ByteArray, val headers: Map<String, String>) {
    lateinit var user: User
    val body: JSONObject by lazy {
        val s = String(raw, Charsets.UTF_8).trim()
        if (s.isEmpty()) JSONObject() else try { JSONObject(s) } catch (_: Exception) { throw HttpError(400, "Body is not a JSON object") }
    }
    fun p(name: String): String = params[name]!!
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun id(name: String): Long = p(name).toLongOrNull() ?: throw HttpError(404, "Not found")
}

private class Route(val method: String, val parts: List<String>, val auth: Boolean, val h: (Req) -> Any?)

object BackendServer {
    private const val URL_PROP = "ellavio.stub.url"
    private var server: HttpServer? = null
    private val routes = ArrayList<Route>()

    /** Starts the server once per JVM (even across class loaders) and returns its base URL. */
    fun start(): String = synchronized(System.getProperties()) {
        HttpPatch.allow()
        val existing = System.getProperty(URL_PROP)
        val url = if (existing != null && reachable(existing)) existing else {
            registerAll()
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 64)
            s.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            s.createContext("/") { ex -> handle(ex) }
            s.start()
            server = s
            Store.seed()
            "http://127.0.0.1:${s.address.port}".also { System.setProperty(URL_PROP, it); log("listening on $it") }
        }
        System.setProperty("ellavio.api.base", url)
        url
    }

    /** Stops a server this copy started (scratch runs; tests leave it running). */
    fun stop() { server?.stop(0); server = null; System.clearProperty(URL_PROP) }

    // ---- Test-facing functions: they go through HTTP, so they reach the one server whichever copy started it ----

    /** The password-reset token last mailed to [email], or null. */
    fun lastResetToken(email: String): String? = admin("GET", "/__stub/mail?kind=reset&email=${enc(email)}").optString("token", "").ifBlank { null }
    /** The verification link last mailed to [email] (open it with a GET to verify), or null. */
    fun lastVerifyLink(email: String): String? = admin("GET", "/__stub/mail?kind=verify&email=${enc(email)}").optString("link", "").ifBlank { null }
    /** The coach-invite link last mailed to [email] (open it with a GET to accept), or null. */
    fun lastInviteLink(email: String): String? = admin("GET", "/__stub/mail?kind=invite&email=${enc(email)}").optString("link", "").ifBlank { null }
    /** Sets an account's role: "athlete", "coach" or "admin". */
    fun setRole(email: String, role: String) { admin("POST", "/__stub/role", JSONObject().put("email", email).put("role", role)) }
    /** Marks [provider] ("strava", "suunto", "coros") connected for [email], as a finished connect in the browser would. */
    fun setConnected(email: String, provider: String) { admin("POST", "/__stub/connected", JSONObject().put("email", email).put("provider", provider)) }
    /** Adds an app release the server holds for /app/latest. */
    fun addRelease(versionCode: Int, versionName: String, downloadUrl: String, minSupportedCode: Int = 0,
                   notesEn: List<String> = emptyList(), notesTa: List<String> = emptyList()) {
        admin("POST", "/__stub/releases", JSONObject().put("version_code", versionCode).put("version_name", versionName)
            .put("download_url", downloadUrl).put("min_supported_code", minSupportedCode)
            .put("notes", JSONObject().put("en", JSONArray(notesEn)).put("ta", JSONArray(notesTa))))
    }
    /** Puts an event with [link] in [email]'s inbox, as the server does when something needs the user (e.g. "alerts"). */
    fun inboxEvent(email: String, title: String, link: String) {
        admin("POST", "/__stub/inbox", JSONObject().put("email", email).put("title", title).put("link", link))
    }
    /** Issues a watch pairing code, as the watch itself would ask for one; returns the 6 digits. */
    fun issueWatchCode(deviceLabel: String = "Watch"): String =
        admin("POST", "/__stub/watch-code", JSONObject().put("device_label", deviceLabel)).getString("code")

    private fun admin(method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = (URL(start() + path).openConnection() as HttpURLConnection)
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val code = c.responseCode
        val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) throw IllegalStateException("stub $path: $code $text")
        return JSONObject(text)
    }

    private fun reachable(url: String): Boolean = try {
        val c = URL("$url/__stub/ping").openConnection() as HttpURLConnection
        c.connectTimeout = 1000; c.readTimeout = 2000
        (c.responseCode == 200).also { c.disconnect() }
    } catch (_: Exception) { false }

    fun log(msg: String) = println("[stub-backend] $msg")
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    /** The base URL the server answers on (for links it writes). */
    val base: String get() = System.getProperty(URL_PROP) ?: ""

    // ---- Routing ----

    /** Registers a handler; `{name}` segments are parameters. auth=false for the calls the client sends without a token. */
    fun route(method: String, pattern: String, auth: Boolean = true, h: (Req) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), auth, h)
    }

    private fun registerAll() {
        if (routes.isNotEmpty()) return
        route("GET", "/__stub/ping", auth = false) { JSONObject().put("ok", true) }
        route("GET", "/__stub/mail", auth = false) { r -> Store.lastMail(r.q("kind") ?: "", r.q("email") ?: "") }
        route("POST", "/__stub/role", auth = false) { r ->
            val u = Store.userByEmail(r.body.optString("email")) ?: throw HttpError(404, "No such account")
            u.role = r.body.optString("role", "athlete"); JSONObject().put("ok", true)
        }
        route("POST", "/__stub/connected", auth = false) { r ->
            (Store.userByEmail(r.body.optString("email")) ?: throw HttpError(404, "No such account")).connected += r.body.optString("provider")
            JSONObject().put("ok", true)
        }
        route("POST", "/__stub/releases", auth = false) { r -> Store.releases += r.body.put("platform", "android"); JSONObject().put("ok", true) }
        route("POST", "/__stub/inbox", auth = false) { r ->
            Store.inboxEvent(Store.userByEmail(r.body.optString("email")) ?: throw HttpError(404, "No such account"), "notice",
                r.body.optString("title"), null, r.body.optString("link")); JSONObject().put("ok", true)
        }
        route("POST", "/__stub/watch-code", auth = false) { r -> JSONObject().put("code", Watch.issue(r.body.optString("device_label", "Watch"))) }
        Accounts.register(); Activities.register(); Plan.register(); Metrics.register(); Social.register()
        Coach.register(); Library.register(); Challenges.register(); Watch.register()
    }

    private fun handle(ex: HttpExchange) {
        val reply: Reply = try {
            val raw = ex.requestBody.use { it.readBytes() }
            val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            val query = parseQuery(ex.requestURI.rawQuery)
            val segs = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val method = ex.requestMethod.uppercase()
            var pathMatched = false
            var found: Pair<Route, Map<String, String>>? = null
            for (rt in routes) {
                val m = match(rt.parts, segs) ?: continue
                pathMatched = true
                if (rt.method == method) { found = rt to m; break }
            }
            if (found == null) throw HttpError(if (pathMatched) 405 else 404, if (pathMatched) "Method not allowed" else "Not found")
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(method, path, query, found.second, raw, headers)
            val out = synchronized(Store) {
                if (method != "GET") Store.version++
                if (found.first.auth) req.user = Store.authUser(headers["authorization"])
                found.first.h(req).also { if (method != "GET") Store.version++ }
            }
            out as? Reply ?: Reply(200, out ?: JSONObject().put("ok", true))
        } catch (e: HttpError) {
            Reply(e.code, JSONObject().put("detail", e.detail), e.headers)
        } catch (e: Exception) {
            log("error on ${ex.requestMethod} ${ex.requestURI}: $e"); e.printStackTrace()
            Reply(500, JSONObject().put("detail", "Server error: ${e.message}"))
        }
        val bytes = when (val b = reply.body) { is ByteArray -> b; null -> ByteArray(0); else -> b.toString().toByteArray(Charsets.UTF_8) }
        ex.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun match(parts: List<String>, segs: List<String>): Map<String, String>? {
        if (parts.size != segs.size) return null
        val m = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) m[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return m
    }

    private fun parseQuery(q: String?): Map<String, String> =
        q?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()

    /** The first part named `file` of a multipart/form-data body. */
    fun multipartFile(r: Req): Pair<String, ByteArray> {
        val ct = r.headers["content-type"] ?: ""
        val boundary = ct.substringAfter("boundary=", "").trim('"').ifBlank { throw HttpError(400, "Expected multipart/form-data") }
        val delim = "--$boundary".toByteArray()
        val data = r.raw
        var pos = indexOf(data, delim, 0)
        while (pos >= 0) {
            val headStart = pos + delim.size + 2
            val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), headStart)
            if (headEnd < 0) break
            val head = String(data, headStart, headEnd - headStart, Charsets.UTF_8)
            val next = indexOf(data, "\r\n--$boundary".toByteArray(), headEnd + 4)
            if (next < 0) break
            if (Regex("name=\"file\"").containsMatchIn(head)) {
                val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "upload"
                return name to data.copyOfRange(headEnd + 4, next)
            }
            pos = next + 2
        }
        throw HttpError(400, "No file part named 'file'")
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }
}

// ---- JSON helpers shared by the handlers ----

/** A JSON object from pairs; null values are left out, lists and maps become arrays and objects. */
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> if (v != null) put(k, js(v)) } }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(if (it == null) JSONObject.NULL else js(it)) } }

fun js(v: Any): Any = when (v) {
    is Double -> if (v.isNaN() || v.isInfinite()) JSONObject.NULL else v
    is Float -> js(v.toDouble())
    is Iterable<*> -> arr(v)
    is Array<*> -> arr(v.asList())
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> if (x != null) put(k.toString(), js(x)) } }
    else -> v
}

fun JSONObject.str(key: String): String? = if (!has(key) || isNull(key)) null else optString(key).trim().ifBlank { null }
fun JSONObject.num(key: String): Double? = if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun ok(): JSONObject = JSONObject().put("ok", true)

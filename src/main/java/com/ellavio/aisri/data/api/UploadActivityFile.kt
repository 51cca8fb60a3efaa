/*
 * Uploads a workout file from raw bytes. The lowercased name picks one of three authenticated
 * endpoints, and the body is hand-built multipart with one part named file. The response is
 * reduced to a success flag and a short message. Success text is built from whatever activity
 * fields the JSON carries, while failures use the server's detail field, the HTTP code or the
 * exception message.
 */
package com.ellavio.aisri.data.api

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Multipart upload of a .fit, .gpx or .tcx activity file. Returns whether the
      upload succeeded together with a short message for the user. */
internal suspend fun uploadActivityFile(fileName: String, athleteId: String, token: String, bytes: ByteArray): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // Matching on the lowercased name means "Run.FIT.GZ" becomes "run.fit.gz" and goes to the FIT
    // endpoint; gzipped files share the path of their plain type.
    val isFit = fileName.lowercase().let { it.endsWith(".fit") || it.endsWith(".fit.gz") }
    val isTcx = fileName.lowercase().let { it.endsWith(".tcx") || it.endsWith(".tcx.gz") }
    val isGpx = fileName.lowercase().let { it.endsWith(".gpx") || it.endsWith(".gpx.gz") }
    val path = when {
        isFit -> "/activities/upload-fit-auth"
        isTcx -> "/activities/upload-tcx-auth"
        isGpx -> "/activities/upload-gpx-auth"
        else -> return@withContext false to "Supported files: .fit, .gpx, .tcx (got $fileName)."
    }
    // A blank athleteId sends no query string at all.
    val q = if (athleteId.isNotBlank()) "?athlete_id=$athleteId" else ""
    val boundary = "----ellavio" + System.nanoTime()
    // Declared outside try so the catch can disconnect a connection that was opened before the
    // failure.
    var connRef: HttpURLConnection? = null
    return@withContext try {
        val conn = (URL(ApiClient.BASE + path + q).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 20000; readTimeout = 120000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connRef = this
        }
        conn.outputStream.use { os ->
            os.write(
                ("--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
            )
            os.write(bytes)
            os.write("\r\n--$boundary--\r\n".toByteArray())
        }
        val code = conn.responseCode
        // Non-2xx replies are read from errorStream, which can be null, and text then becomes
        // empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.readText() ?: ""
        conn.disconnect()
        if (code in 200..299) {
            val summary = runCatching {
                val root = JSONObject(text)
                // The activity may sit under data, under activity, or at the root of the reply.
                val act = root.optJSONObject("data") ?: root.optJSONObject("activity") ?: root
                // Distance may be reported in km or in metres.
                val km = act.optDoubleOrNull("distance_km")
                    ?: act.optDoubleOrNull("distance_meters")?.let { it / 1000.0 }
                    ?: act.optDoubleOrNull("distance_m")?.let { it / 1000.0 }
                val typ = act.optStringOrNull("name") ?: act.optStringOrNull("activity_type")
                buildString {
                    append("Imported")
                    if (typ != null) append(" ${typ.replaceFirstChar { it.uppercase() }}")
                    // For example, name "run" with distance_meters 5230 gives "Imported Run · 5.2
                    // km".
                    if (km != null) append(" · %.1f km".format(km))
                }
            }.getOrDefault("Imported ✓")
            true to summary
        } else {
            // A detail longer than 120 characters is cut, and a missing or unparsable detail falls
            // back to the HTTP status.
            val detail = runCatching { JSONObject(text).optStringOrNull("detail") }.getOrNull()
            false to (detail?.take(120) ?: "Upload failed (HTTP $code)")
        }
    } catch (e: Throwable) { connRef?.disconnect(); false to "Upload error: ${e.message}" }
}

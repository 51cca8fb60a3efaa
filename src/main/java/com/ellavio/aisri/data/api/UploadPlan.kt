/*
 * Posts a plan file to the coach upload endpoint as a single multipart part named file and reports
 * only whether the server answered with a 2xx status.
 */
package com.ellavio.aisri.data.api

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun uploadPlanIo(token: String, fileName: String, bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val boundary = "----ellavio" + System.nanoTime()
        val conn = (URL(ApiClient.BASE + "/coach/plan/upload").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20000
            readTimeout = 60000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // The finally block disconnects after success or failure, but exceptions such as I/O
        // errors still propagate to the caller rather than becoming false.
        try {
            conn.outputStream.use { os ->
                os.write(
                    ("--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
                )
                os.write(bytes)
                os.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Reading responseCode waits for the reply, so 201 gives true and 302 or 400 give
            // false.
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }

package com.ellavio.aisri

import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.stubs.BackendServer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Shared by the job tests: the backend stand-in, accounts made over HTTP, and a signed-in session. */
object TestSupport {
    const val PASSWORD = "password123"

    /** Starts the backend stand-in (once per JVM) and points ApiClient.BASE at it. */
    fun backend(): String = BackendServer.start()

    /** Points ApiClient.BASE at a port nothing listens on, as when the server is out of reach; [backend] points it back. */
    fun backendOutOfReach() {
        System.setProperty("ellavio.api.base", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
    }

    fun newEmail(tag: String = "runner"): String = "$tag-${System.nanoTime()}@example.test"

    /** One HTTP call to the stand-in: the status code and the body. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val c = URL(backend() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    /** Creates an account and logs it in over HTTP; returns its bearer token. */
    fun newUser(email: String = newEmail(), name: String = "Test Runner", password: String = PASSWORD): String {
        call("POST", "/auth/register", JSONObject().put("email", email).put("password", password).put("name", name))
        return JSONObject(call("POST", "/auth/login", JSONObject().put("email", email).put("password", password)).second)
            .getString("access_token")
    }

    /** Stores [token] as the app's session, as a sign-in would, before MainActivity starts. */
    fun signIn(token: String, mode: String = "athlete") {
        Session.init(ApplicationProvider.getApplicationContext())
        Session.save(token)
        Session.setMode(mode)
    }
}

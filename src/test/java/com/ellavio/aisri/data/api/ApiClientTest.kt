package com.ellavio.aisri.data.api

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The request rules of ApiClient, against a small server on this machine. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: HttpServer
    /** The next answers, by path: (status, body); the last one repeats. */
    private val answers = mutableMapOf<String, MutableList<Pair<Int, String>>>()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val queue = answers[ex.requestURI.path] ?: mutableListOf(404 to """{"detail":"no route"}""")
            val (code, body) = if (queue.size > 1) queue.removeAt(0) else queue[0]
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("ellavio.api.base", "http://127.0.0.1:${server.address.port}")
        ApiCache.init(ApplicationProvider.getApplicationContext())
        ApiCache.clear()
        AuthEvents.reset()
    }

    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty("ellavio.api.base")
    }

    @Test
    fun unauthorizedRaisesAuthExpiredAndFiresTheEvent() {
        answers["/profile"] = mutableListOf(401 to """{"detail":"Invalid token"}""")
        var fired = false
        AuthEvents.onExpired = { fired = true }
        val e = assertThrows(AuthExpiredException::class.java) { runBlocking { ApiClient.profile("stale") } }
        assertEquals("Invalid token", e.message)
        assertTrue(fired)
        AuthEvents.onExpired = null
    }

    @Test
    fun otherErrorRaisesApiExceptionWithTheServerDetail() {
        answers["/auth/register"] = mutableListOf(400 to """{"detail":"Email already registered"}""")
        val e = assertThrows(ApiException::class.java) { runBlocking { ApiClient.register("a@b.c", "pw", null) } }
        assertEquals("Email already registered", e.message)
    }

    @Test
    fun failedGetFallsBackToTheLastGoodBody() {
        answers["/profile/aisri"] = mutableListOf(
            200 to """{"aisri_index":77,"status":"Good","pillars":{"running":{"score":80,"weight_pct":25}}}""",
            500 to """{"detail":"down"}""",
        )
        assertEquals(77, runBlocking { ApiClient.aisri("t") }.index)
        val offline = runBlocking { ApiClient.aisri("t") }
        assertEquals(77, offline.index)
        assertEquals("running", offline.pillars.single().key)
    }

    @Test
    fun leaderboardParserFillsTheWeekTheHomeScreenReads() {
        answers["/leaderboard"] = mutableListOf(200 to """{"period_label":"This week","total_athletes":2,
            "entries":[{"rank":1,"display_name":"Ana","total_km":30.5,"num_activities":4}],
            "my_rank":{"rank":2,"display_name":"Me","is_me":true,"total_km":12.5,"num_activities":3}}""")
        val lb = runBlocking { ApiClient.leaderboard("t", "weekly", "distance") }
        assertEquals("Ana", lb.entries.single().name)
        assertEquals(12.5, lb.myRank!!.totalKm, 0.0)
        assertEquals(3, lb.myRank!!.activities)
    }
}

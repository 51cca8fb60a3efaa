/*
 * Keeps an in-memory list of forum threads with nested replies and mirrors it as one JSON string
 * in app-private SharedPreferences. init must run first: it loads and decodes the saved JSON, or
 * builds sample threads when nothing is saved, and derives the next id from everything loaded.
 * Each mutating call (new thread, reply, upvote toggle) changes the shared list in place and then
 * re-encodes and writes the whole list. Threads and replies draw ids from one counter, so a reply
 * id never repeats a thread id.
 */
package com.ellavio.aisri.data

import android.content.Context
import android.content.SharedPreferences
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local device store for the community/forum board. Seeded with a handful of
 * sample threads on first launch; grows as the user posts/replies/upvotes.
 */
object ForumStore {
    private const val PREF = "ellavio_forum"
    private const val KEY = "threads_v1"

    /**
     * Null until init runs; while null, persist writes nothing, so changes made before init stay
     * in memory only.
     */
    private var prefs: SharedPreferences? = null
    private var threads: MutableList<ForumThread> = mutableListOf()
    /**
     * Shared by threads and replies; each new post takes the current value and then increments it.
     */
    private var nextId: Long = 1L
    private var initialized = false

    /** Topic names, in display order. */
    val topics = listOf("General", "Training", "Racing", "Gear", "Coaching")

    fun init(ctx: Context) {
        // Later calls return here, so the first Context is the one kept and the list is never
        // reloaded from disk.
        if (initialized) return
        initialized = true
        prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = prefs?.getString(KEY, null)
        // A missing key falls back to the seed data; a stored string that is not valid JSON makes
        // the JSON parser throw instead of falling back.
        threads = raw?.let { decode(it) }?.toMutableList() ?: seed().toMutableList()
        // Largest id among all threads and their replies, plus one: with the seed data the maximum
        // is reply 105, so nextId starts at 106; an empty list gives 1.
        nextId = (threads.flatMap { listOf(it.id) + it.replies.map { r -> r.id } }.maxOrNull() ?: 0L) + 1L
        // Saves the seed only on first launch, which fixes its relative timestamps; a stored list
        // is kept as is, even an empty array.
        if (raw == null) persist()
    }

    /**
     * A null topic returns every thread, newest first; the list is new, but its thread objects are
     * the stored ones.
     */
    fun threadsFor(topic: String?): List<ForumThread> =
        threads.filter { topic == null || it.topic == topic }
            .sortedByDescending { it.createdAtIso } // ISO-8601 sorts lexicographically by time

    /**
     * Linear search by id; returns null when no thread matches.
     */
    fun thread(id: Long): ForumThread? = threads.find { it.id == id }

    fun createThread(topic: String, title: String, body: String, author: String = "You"): ForumThread {
        val t = ForumThread(
            id = nextId++, topic = topic, title = title, body = body,
            author = author, createdAtIso = OffsetDateTime.now().toString(),
            upvotes = 0, upvotedByMe = false, replies = mutableListOf(),
        )
        // Inserted at the front so the stored order stays newest first.
        threads.add(0, t)
        persist()
        return t
    }

    /**
     * An unknown thread id returns null without consuming an id or saving.
     */
    fun addReply(threadId: Long, body: String, author: String = "You"): ForumReply? {
        val t = thread(threadId) ?: return null
        val r = ForumReply(nextId++, author, body, OffsetDateTime.now().toString(), 0, false)
        t.replies.add(r)
        persist()
        return r
    }

    fun toggleUpvoteThread(threadId: Long) {
        val t = thread(threadId) ?: return
        // Flips the user's single vote: a thread at 6 with no vote goes to 7 and is marked, and a
        // second call brings it back to 6.
        if (t.upvotedByMe) { t.upvotes -= 1; t.upvotedByMe = false } else { t.upvotes += 1; t.upvotedByMe = true }
        persist()
    }

    fun toggleUpvoteReply(threadId: Long, replyId: Long) {
        // An unknown thread or reply id ends the call without writing anything.
        val r = thread(threadId)?.replies?.find { it.id == replyId } ?: return
        if (r.upvotedByMe) { r.upvotes -= 1; r.upvotedByMe = false } else { r.upvotes += 1; r.upvotedByMe = true }
        persist()
    }

    // MARK: - Persistence

    private fun persist() {
        // Rewrites the whole list on every change; apply saves asynchronously and reports no
        // failure.
        prefs?.edit()?.putString(KEY, encode(threads))?.apply()
    }

    /**
     * Writes each thread and its replies under the same keys that decode reads back.
     */
    private fun encode(list: List<ForumThread>): String {
        val arr = JSONArray()
        for (t in list) {
            arr.put(JSONObject().apply {
                put("id", t.id); put("topic", t.topic); put("title", t.title); put("body", t.body)
                put("author", t.author); put("createdAtIso", t.createdAtIso)
                put("upvotes", t.upvotes); put("upvotedByMe", t.upvotedByMe)
                val replies = JSONArray()
                for (r in t.replies) replies.put(JSONObject().apply {
                    put("id", r.id); put("author", r.author); put("body", r.body)
                    put("createdAtIso", r.createdAtIso); put("upvotes", r.upvotes); put("upvotedByMe", r.upvotedByMe)
                })
                put("replies", replies)
            })
        }
        return arr.toString()
    }

    private fun decode(raw: String): List<ForumThread> {
        val arr = JSONArray(raw)
        // Required fields use get and throw when they are absent; upvotes and the vote flag
        // default to 0 and false, and a missing replies array yields no replies.
        return (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            val replies = mutableListOf<ForumReply>()
            val ra = t.optJSONArray("replies") ?: JSONArray()
            for (j in 0 until ra.length()) {
                val r = ra.getJSONObject(j)
                replies.add(ForumReply(
                    r.getLong("id"), r.getString("author"), r.getString("body"),
                    r.getString("createdAtIso"), r.optInt("upvotes", 0), r.optBoolean("upvotedByMe", false),
                ))
            }
            ForumThread(
                t.getLong("id"), t.getString("topic"), t.getString("title"), t.getString("body"),
                t.getString("author"), t.getString("createdAtIso"), t.optInt("upvotes", 0),
                t.optBoolean("upvotedByMe", false), replies,
            )
        }
    }

    // MARK: - Seed data

    private fun daysAgo(n: Int): String = OffsetDateTime.now().minusDays(n.toLong()).toString()

    /**
     * Uses fixed ids 1 to 5 for threads and 101 to 105 for replies, with timestamps counted back
     * from the moment of seeding.
     */
    private fun seed(): List<ForumThread> = listOf(
        ForumThread(
            id = 1L, topic = "Training", title = "How do you handle taper week without losing fitness?",
            body = "First 50K in 3 weeks and I always feel flat during taper. Anyone got a routine that keeps legs sharp without digging a hole?",
            author = "Asha", createdAtIso = daysAgo(1), upvotes = 6, upvotedByMe = false,
            replies = mutableListOf(
                ForumReply(101L, "Ravi", "Keep the easy volume, cut the long run to 60% and add 4x20s strides every other day. Helped me a ton.", daysAgo(1), 4, false),
                ForumReply(102L, "Meena", "+1 on strides. Also don't chase soreness — flat legs in taper is normal, it's not a fitness loss.", daysAgo(0), 2, false),
            ),
        ),
        ForumThread(
            id = 2L, topic = "Gear", title = "Novablast 5 vs Superblast 3 for a 10K PB attempt?",
            body = "Training in both, curious what people are racing 10Ks in this season.",
            author = "Arun", createdAtIso = daysAgo(3), upvotes = 3, upvotedByMe = false,
            replies = mutableListOf(
                ForumReply(103L, "Sanjay", "Superblast for anything under half marathon, Novablast if the course has turns/technical footing.", daysAgo(2), 5, false),
            ),
        ),
        ForumThread(
            id = 3L, topic = "Racing", title = "Pacing strategy for a hot-weather marathon?",
            body = "Race day forecast is 27°C. How much should I adjust goal pace?",
            author = "Priya Raman", createdAtIso = daysAgo(5), upvotes = 8, upvotedByMe = false,
            replies = mutableListOf(
                ForumReply(104L, "Coach Mohan", "Rule of thumb: +5–8s/km for every 5°C above 15°C once you're past marathon-specific paces. Better to bank patience than time.", daysAgo(4), 9, false),
            ),
        ),
        ForumThread(
            id = 4L, topic = "Coaching", title = "What actually moves your engine score fastest at intermediate level?",
            body = "Plateaued at engine score 45 for 3 months. Threshold, intervals, or just more volume?",
            author = "Tom Baker", createdAtIso = daysAgo(7), upvotes = 5, upvotedByMe = false,
            replies = mutableListOf(),
        ),
        ForumThread(
            id = 5L, topic = "General", title = "Anyone running the Chennai winter races this year?",
            body = "Trying to find a training group for early morning long runs.",
            author = "Nikhil Rao", createdAtIso = daysAgo(10), upvotes = 2, upvotedByMe = false,
            replies = mutableListOf(
                ForumReply(105L, "Deepa Kumar", "GuideRunnersIndia has a Sunday 5am long run from Marina — open to anyone.", daysAgo(9), 3, false),
            ),
        ),
    )
}

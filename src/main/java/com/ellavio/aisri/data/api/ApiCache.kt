package com.ellavio.aisri.data.api

import android.content.Context
import java.io.File

/**
 * Tiny on-disk cache for response bodies, stored as .json files under the app's files directory.
 * All ops swallow errors — the cache is best-effort.
 */
object ApiCache {
    /**
     * Null until init, so get returns null and put and clear do nothing.
     */
    private var dir: File? = null

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "apicache").also { runCatching { it.mkdirs() } }
    }

    /**
     * Keys that differ only in non-alphanumeric characters, or only beyond 180 characters, map to
     * the same file.
     */
    private fun fileFor(key: String): File? =
        dir?.let { File(it, key.replace(Regex("[^A-Za-z0-9]"), "_").take(180) + ".json") }

    fun get(key: String): String? = try { fileFor(key)?.takeIf { it.exists() }?.readText() } catch (e: Exception) { null }

    fun put(key: String, body: String) { try { fileFor(key)?.writeText(body) } catch (e: Exception) {} }

    fun clear() { try { dir?.listFiles()?.forEach { it.delete() } } catch (e: Exception) {} }
}

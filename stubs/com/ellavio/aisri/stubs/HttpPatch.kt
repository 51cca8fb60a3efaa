/*
 * STAND-IN for one trait of Android's HttpURLConnection, which the app's client relies on: it sends
 * PATCH (ApiClient.updateWorkoutIo). The JDK's HttpURLConnection, which serves the app here, refuses
 * that method ("Invalid HTTP method: PATCH") in setRequestMethod's fixed list. allow() adds PATCH to
 * that list once per JVM (the JDK then sends it with its body like PUT), so the call reaches the
 * backend stand-in as it would reach the backend from a phone. BackendServer.start() calls it.
 */
package com.ellavio.aisri.stubs

import java.net.HttpURLConnection

object HttpPatch {
    @Suppress("DEPRECATION")
    fun allow() = synchronized(HttpURLConnection::class.java) {
        val f = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(f); val off = unsafe.staticFieldOffset(f)
        @Suppress("UNCHECKED_CAST") val methods = unsafe.getObject(base, off) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, off, methods + "PATCH")
    }
}

/*
 * Stand-in backend (see BackendServer.kt): Metrics handlers.
 */
package com.ellavio.aisri.stubs

object Metrics {
    fun register() {}
}

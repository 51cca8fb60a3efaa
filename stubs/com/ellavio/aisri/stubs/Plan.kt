/*
 * Stand-in backend (see BackendServer.kt): plan handlers.
 */
package com.ellavio.aisri.stubs

object Plan {
    val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    fun register() {}
}

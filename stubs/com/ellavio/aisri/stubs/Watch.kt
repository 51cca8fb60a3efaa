/*
 * Stand-in backend (see BackendServer.kt): watch pairing.
 */
package com.ellavio.aisri.stubs

object Watch {
    fun register() {}
    fun issue(label: String): String = ""
}

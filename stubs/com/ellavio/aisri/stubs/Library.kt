/*
 * Stand-in backend (see BackendServer.kt): workout library handlers.
 */
package com.ellavio.aisri.stubs

object Library {
    fun register() {}
    fun seed() {}
}

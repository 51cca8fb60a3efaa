/*
 * Stand-in backend (see BackendServer.kt): Activities handlers.
 */
package com.ellavio.aisri.stubs

object Activities {
    fun register() {}
}

/*
 * Stand-in backend (see BackendServer.kt): Coach handlers.
 */
package com.ellavio.aisri.stubs

object Coach {
    fun register() {}
}

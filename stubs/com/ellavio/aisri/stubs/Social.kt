/*
 * Stand-in backend (see BackendServer.kt): Social handlers.
 */
package com.ellavio.aisri.stubs

object Social {
    fun register() {}
}

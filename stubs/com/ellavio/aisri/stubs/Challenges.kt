/*
 * Stand-in backend (see BackendServer.kt): challenges and races.
 */
package com.ellavio.aisri.stubs

object Challenges {
    fun register() {}
    fun seed() {}
}

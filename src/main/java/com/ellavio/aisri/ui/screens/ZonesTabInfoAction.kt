/*
 * Each invocation passes the fixed key "zones" to the info callback.
 */
package com.ellavio.aisri.ui.screens

internal class ZonesTabInfoAction(private val onInfo: (String) -> Unit) : () -> Unit {
    override fun invoke() = onInfo("zones")
}

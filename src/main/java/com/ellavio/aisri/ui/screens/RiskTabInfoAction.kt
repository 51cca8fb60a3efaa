/*
 * Each invocation passes the fixed key "risk" to the info callback.
 */
package com.ellavio.aisri.ui.screens

internal class RiskTabInfoAction(private val onInfo: (String) -> Unit) : () -> Unit {
    override fun invoke() = onInfo("risk")
}

/*
 * When invoked, it passes the selected metric's key to the info callback.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.DynMetric

internal class DynamicsTabInfoAction(private val onInfo: (String) -> Unit, private val sel: DynMetric) : () -> Unit {
    override fun invoke() = onInfo(sel.key)
}

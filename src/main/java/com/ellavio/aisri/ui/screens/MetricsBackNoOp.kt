/*
 * Shared no-argument action whose invoke does nothing, so calling it has no effect.
 */
package com.ellavio.aisri.ui.screens

internal object MetricsBackNoOp : () -> Unit { override fun invoke() {} }

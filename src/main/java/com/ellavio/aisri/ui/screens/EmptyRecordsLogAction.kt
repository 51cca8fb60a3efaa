/*
 * Invokes the supplied log-run callback immediately and returns its Unit result.
 */
package com.ellavio.aisri.ui.screens

internal fun EmptyRecordsLogAction(onLogRun: () -> Unit) = onLogRun.invoke()

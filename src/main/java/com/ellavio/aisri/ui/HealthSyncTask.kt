/*
 * Runs HealthSync.runIfDue with the context stored at construction, as a suspend call.
 */
package com.ellavio.aisri.ui

import android.content.Context
import com.ellavio.aisri.data.HealthSync

internal class HealthSyncTask(private val appContext: Context) { suspend fun run() { HealthSync.runIfDue(appContext) } }

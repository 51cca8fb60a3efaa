package com.ellavio.aisri.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.RowScope

import com.ellavio.aisri.data.HealthConnectManager

/**
 * Opens the Health Connect install page; a failure to start it is ignored.
 */
internal class InstallHealthConnect(private val row: RowScope, private val context: Context) : () -> Unit {
    override operator fun invoke() {
        // runCatching swallows any exception from starting the activity, such as no handler for
        // the intent.
        runCatching { context.startActivity(HealthConnectManager.installIntent()) }
    }
}

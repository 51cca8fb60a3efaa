/*
 * Adapts a Health Connect permission launcher into a no-argument callback that requests
 * HealthConnectManager.requestPermissions.
 */
package com.ellavio.aisri.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher

import com.ellavio.aisri.data.HealthConnectManager

/**
 * Each call starts a fresh permission request.
 */
internal class RequestHealthPermissions(private val hcPermLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>) : () -> Unit {
    override operator fun invoke() {
        hcPermLauncher.launch(HealthConnectManager.requestPermissions)
    }
}

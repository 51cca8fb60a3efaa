/*
 * Wraps a Health Connect permission launcher as a no-argument callback that asks only for
 * HealthConnectManager.backgroundPermission.
 */
package com.ellavio.aisri.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher

import com.ellavio.aisri.data.HealthConnectManager

/**
 * Requests the background-read permission on its own.
 */
internal class BackgroundPermissionRequest(private val hcPermLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>) : () -> Unit {
    /**
     * The granted set arrives in the launcher's own registered callback, not here.
     */
    override operator fun invoke() = hcPermLauncher.launch(setOf(HealthConnectManager.backgroundPermission))
}

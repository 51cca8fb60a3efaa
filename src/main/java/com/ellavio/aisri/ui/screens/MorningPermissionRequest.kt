/*
 * Wraps a Health Connect permission launcher as a no-argument callback that requests the whole
 * HealthConnectManager.morningPermissions set in one prompt.
 */
package com.ellavio.aisri.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher

import com.ellavio.aisri.data.HealthConnectManager

/**
 * Requests the morning permission set from Health Connect.
 */
internal class MorningPermissionRequest(private val hcPermLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>) : () -> Unit {
    /**
     * The grant result arrives in the launcher's registered callback.
     */
    override operator fun invoke() = hcPermLauncher.launch(HealthConnectManager.morningPermissions)
}

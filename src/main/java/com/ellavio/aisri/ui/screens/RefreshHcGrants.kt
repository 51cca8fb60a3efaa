package com.ellavio.aisri.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.HealthConnectManager

/**
 * Reads back the Health Connect grants into the given states, as HealthImportScreen's own
 * refreshHcGrants does: connected means every base permission is held; the morning and
 * background permissions are tracked apart. Called by handleHcPermissionResult.
 */
internal suspend fun refreshHcGrants(
    context: Context,
    hcGranted: MutableState<Boolean>,
    hcMorningMissing: MutableState<Boolean>,
    hcBackgroundMissing: MutableState<Boolean>,
) {
    val granted = HealthConnectManager.grantedPermissions(context)
    hcGranted.value = granted.containsAll(HealthConnectManager.permissions)
    hcMorningMissing.value = !granted.containsAll(HealthConnectManager.morningPermissions)
    hcBackgroundMissing.value = !granted.contains(HealthConnectManager.backgroundPermission)
}

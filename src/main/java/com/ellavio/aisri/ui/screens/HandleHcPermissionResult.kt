/*
 * Handles the result of an hc permission request: it refreshes the shared grant and
 * missing-permission states, then sets a sync prompt only when access is now granted.
 */
package com.ellavio.aisri.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun handleHcPermissionResult(
    context: Context,
    hcGranted: MutableState<Boolean>,
    hcMorningMissing: MutableState<Boolean>,
    hcBackgroundMissing: MutableState<Boolean>,
    hcResult: MutableState<String>,
) {
    refreshHcGrants(
        context = context,
        hcGranted = hcGranted,
        hcMorningMissing = hcMorningMissing,
        hcBackgroundMissing = hcBackgroundMissing,
    )
    // This reads hcGranted after the refresh so it reflects the new grants; when access is not
    // granted, hcResult keeps its previous text.
    if (hcGranted.value) hcResult.value = "Permission granted — tap Sync now."
}

@file:JvmName("PushRegistrarKt")

package com.ellavio.aisri.push

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.ellavio.aisri.data.Session

/**
 * Asks for the POST_NOTIFICATIONS permission once a user is logged in — done
 * once and remembered so repeat launches don't re-prompt.
 */
@Composable
fun NotificationPermissionAsk() {
    // This early return comes before any remember call, and the SDK level never changes at
    // runtime, so composition order stays stable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return // granted at install pre-13

    val context = LocalContext.current
    // The launcher must be registered during composition, before the effect below can launch it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* result not needed */ }

    // Runs once each time this composable enters composition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted && Session.isLoggedIn && !Session.notifPermissionAsked) {
            // The flag is set before launching, so a denied or dismissed prompt is never shown
            // again.
            Session.notifPermissionAsked = true
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/*
 * Cleanup result for a location `DisposableEffect`. It unregisters whatever callback the shared
 * ref holds from the fused client, does nothing if none was set, and `runCatching` discards any
 * failure from the removal.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

import kotlin.jvm.internal.Ref

internal class RunStartLocationDisposable(
    private val cb: Ref.ObjectRef<LocationCallback?>,
    private val scope: DisposableEffectScope,
    private val fused: FusedLocationProviderClient,
) : DisposableEffectResult {
    override fun dispose() {
        cb.element?.let { runCatching { fused.removeLocationUpdates(it) } }
    }
}

/*
 * A callable factory that produces a map camera state centred on the stored bounds.
 */
package com.ellavio.aisri.ui.screens

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState

private class RouteMapCameraStateInit(
    private val bounds: LatLngBounds
) : () -> CameraPositionState {

    /**
     * Each call builds a new state at zoom 14.5.
     */
    override fun invoke(): CameraPositionState =
        CameraPositionState(
            position = CameraPosition.fromLatLngZoom(bounds.center, 14.5f)
        )
}

/*
 * A callable that moves the given camera state so the stored bounds fit on screen.
 */
package com.ellavio.aisri.ui.screens

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState

private class RouteMapFitBounds(
    private val camera: CameraPositionState,
    private val bounds: LatLngBounds,
) : () -> Unit {
    override fun invoke() {
        // Any failure while moving the camera is ignored.
        runCatching {
            // The padding of 110 pixels keeps the route's edges away from the screen border.
            camera.move(
                CameraUpdateFactory.newLatLngBounds(bounds, 110)
            )
        }
    }
}

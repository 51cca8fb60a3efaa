/*
 * Draws a route as a thick blue line through the points in order, with a green marker at the first
 * point and a red one at the last.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline

@Composable
private fun RouteMapMarkers(
    latLngs: List<LatLng>
) {
    Polyline(
        points = latLngs,
        color = ellavioBlue,
        width = 16f
    )
    // first() throws on an empty list, so callers must pass at least one point.
    Marker(
        state = MarkerState(position = latLngs.first()),
        title = "Start",
        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)
    )
    // With a single point, both markers overlap.
    Marker(
        state = MarkerState(position = latLngs.last()),
        title = "Finish",
        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)
    )
}

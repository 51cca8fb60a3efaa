/*
 * Shows an activity's GPS route as a Google Map, both inline and in a full-screen dialog, plus a
 * grid of running-form metric tiles. Both map composables decode the encoded polyline and memoize
 * the point list and its bounds, keyed on the input. Each camera starts at the centre of the
 * bounds, and once the map has loaded it tries to fit the whole route. The metrics section builds
 * a fixed list of tiles from an ActivityDetail and grades some values into coloured bands through
 * bandFor. It drops tiles without a value and lays the rest out two per row. Tapping a tile's info
 * button passes that tile's key back to the caller through onInfo.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.ellavio.aisri.data.Polyline
import com.ellavio.aisri.data.api.ActivityDetail
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.InfoButton
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.pillarMobility

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState

import kotlin.math.abs

/**
 * Activity analytics: the route map (inline and full-screen) and the
 * running form & physiology metric grid.
 */

// --- Band logic -------------------------------------------------------------

private data class Band(val label: String, val color: Color)

/** Maps a metric value to a quality band, or null when there is no value or the key is unknown. */
private fun bandFor(key: String, v: Double?): Band? {
    /**
     * A missing value produces no band, so the tile shows no chip.
     */
    if (v == null) return null
    /**
     * In each branch the conditions are checked from the worst band downward and the first match
     * wins. For example, a cadence of 172 fails "< 160" and "< 170" but passes "< 180", so it is
     * Good; 180 itself falls through to Excellent.
     */
    return when (key) {
        "cadence" -> when {
            // Excellent >=180, Good 170-179, Fair 160-169, Poor <160.
            v < 160 -> Band("Poor", ellavioRed)
            v < 170 -> Band("Fair", ellavioOrange)
            v < 180 -> Band("Good", ellavioGreen)
            else -> Band("Excellent", pillarMobility)
        }
        // GCT: Excellent <230, Good 230-280, Fair 280-320, Poor >320 ms.
        "gct" -> when {
            // The boundaries come from the mix of > and >=. 320 is not "> 320" but is "> 280", so
            // it is Fair. 280 fails "> 280" and passes ">= 230", so it is Good. 229 is Excellent.
            v > 320 -> Band("Poor", ellavioRed)
            v > 280 -> Band("Fair", ellavioOrange)
            v >= 230 -> Band("Good", ellavioGreen)
            else -> Band("Excellent", pillarMobility)
        }
        // VO: Excellent <6, Good 6-8, Fair 8-10, Poor >10 cm.
        "vo" -> when {
            // The vertical oscillation checks are in centimetres. 10.0 is Fair, 8.0 is Good, 6.0
            // is Good and 5.9 is Excellent.
            v > 10 -> Band("Poor", ellavioRed)
            v > 8 -> Band("Fair", ellavioOrange)
            v >= 6 -> Band("Good", ellavioGreen)
            else -> Band("Excellent", pillarMobility)
        }
        // VR: Excellent <6, Good 6-8, Fair 8-10, Poor >10 %.
        "vr" -> when {
            // Vertical ratio uses the same thresholds as vertical oscillation, but as a
            // percentage. For example, 8.5 is Fair and 7.0 is Good.
            v > 10 -> Band("Poor", ellavioRed)
            v > 8 -> Band("Fair", ellavioOrange)
            v >= 6 -> Band("Good", ellavioGreen)
            else -> Band("Excellent", pillarMobility)
        }
        "stride" -> when {
            // Stride has no Poor band, and both short and long strides are flagged. 99 is Short,
            // 100 and 159 are Good, and 160 is Long.
            v < 100 -> Band("Short", ellavioOrange)
            v < 160 -> Band("Good", ellavioGreen)
            else -> Band("Long", pillarMobility)
        }
        // GCT balance: 50/50 left/right is ideal; >2% deviation is Poor.
        "gctbal" -> {
            // The deviation from 50 is symmetric, so a left bias and a right bias grade the same.
            // 52.5 gives a deviation of 2.5, which is Poor. 48.6 gives 1.4, which is Fair. 51.0
            // gives exactly 1.0, which is Balanced.
            val dev = abs(v - 50.0)
            when {
                dev > 2.0 -> Band("Poor", ellavioRed)
                dev > 1.0 -> Band("Fair", ellavioOrange)
                else -> Band("Balanced", ellavioGreen)
            }
        }
        else -> null
    }
}

// ---------------------------------------------------------------------------
// Route map
// ---------------------------------------------------------------------------

@Composable
fun RouteMap(
    polyline: String?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Decoding reruns only when the polyline string changes, not on every recomposition. Each
    // decoded pair is used as (latitude, longitude).
    val pts = remember(polyline) { Polyline.decode(polyline) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFE7EDF5), Color(0xFFDCE6F2))
                )
            ),
    ) {
        // A line needs at least two points. With fewer, the box shows the text placeholder instead
        // of a map.
        if (pts.size >= 2) {
            val latLngs = remember(pts) {
                pts.map { LatLng(it.first, it.second) }
            }
            // Every point is included in the bounds. LatLngBounds.Builder.build() throws when
            // nothing was included, and the size check above prevents that case here.
            val bounds = remember(latLngs) {
                val b = LatLngBounds.builder()
                latLngs.forEach { b.include(it) }
                b.build()
            }
            // The camera starts at the route centre at zoom 14, so the map has a position before
            // it loads. Fitting the bounds waits for onMapLoaded because a bounds update needs the
            // map to be laid out at its size.
            val camera = rememberCameraPositionState {
                position = CameraPosition.fromLatLngZoom(bounds.center, 14f)
            }
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = camera,
                uiSettings = MapUiSettings(zoomControlsEnabled = false, mapToolbarEnabled = false),
                onMapClick = { onClick?.invoke() },
                onMapLoaded = {
                    // Fit the route with generous padding, then tighter padding, then fall back to a fixed zoom.
                    runCatching { camera.move(CameraUpdateFactory.newLatLngBounds(bounds, 90)) }
                        .onFailure {
                            // If the 90-pixel padding makes the move throw (for example on a small
                            // inline map), a 32-pixel padding is tried. If that also fails, the
                            // camera goes to the centre at a fixed zoom of 14.5. Each move is
                            // wrapped in runCatching, so no failure here escapes the callback.
                            runCatching { camera.move(CameraUpdateFactory.newLatLngBounds(bounds, 32)) }
                                .onFailure {
                                    runCatching { camera.move(CameraUpdateFactory.newLatLngZoom(bounds.center, 14.5f)) }
                                }
                        }
                },
            ) {
                // The route is drawn first, and markers are placed at the first and last decoded
                // points. A loop that ends where it starts puts both markers in the same spot.
                Polyline(
                    points = latLngs,
                    color = ellavioBlue,
                    width = 14f,
                )
                Marker(
                    state = MarkerState(latLngs.first()),
                    title = "Start",
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN),
                )
                Marker(
                    state = MarkerState(latLngs.last()),
                    title = "Finish",
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
                )
            }
        } else {
            // No usable GPS polyline.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // This text is shown when the polyline is null or decodes to fewer than two
                // points.
                Text(
                    "No GPS route for this activity",
                    color = ellavioTextMute,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Full-screen map. Tap the ✕ to close. */
@Composable
fun RouteMapDialog(polyline: String?, onDismiss: () -> Unit) {
    // Turning off the platform default width lets the dialog's content fill the screen instead of
    // a narrow centred window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFFEDF1F8)),
        ) {
            // The polyline is decoded again inside the dialog, keyed on the same string,
            // separately from any inline RouteMap.
            val pts = remember(polyline) { Polyline.decode(polyline) }
            // There is no fallback text here. Without a usable route, the dialog shows only the
            // tinted background and the close button.
            if (pts.size >= 2) {
                val latLngs = remember(pts) {
                    pts.map { LatLng(it.first, it.second) }
                }
                val bounds = remember(latLngs) {
                    val b = LatLngBounds.builder()
                    latLngs.forEach { b.include(it) }
                    b.build()
                }
                val camera = rememberCameraPositionState {
                    position = CameraPosition.fromLatLngZoom(bounds.center, 14f)
                }
                // Unlike the inline map, zoom controls are on and map taps do nothing; only the
                // close button or a dismiss request closes the dialog.
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = camera,
                    uiSettings = MapUiSettings(
                        zoomControlsEnabled = true,
                        mapToolbarEnabled = false,
                    ),
                    onMapLoaded = {
                        runCatching { camera.move(CameraUpdateFactory.newLatLngBounds(bounds, 90)) }
                            .onFailure {
                                // Same fallback order as the inline map: padding 90, then padding
                                // 32, then a fixed zoom of 14.5 at the centre.
                                runCatching { camera.move(CameraUpdateFactory.newLatLngBounds(bounds, 32)) }
                                    .onFailure { camera.move(CameraUpdateFactory.newLatLngZoom(bounds.center, 14.5f)) }
                            }
                    },
                ) {
                    Polyline(
                        points = latLngs,
                        color = ellavioBlue,
                        width = 16f,
                        zIndex = 0f,
                    )
                    // The start marker uses azure here, while the inline map uses green.
                    Marker(
                        state = MarkerState(latLngs.first()),
                        title = "Start",
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                    )
                    Marker(
                        state = MarkerState(latLngs.last()),
                        title = "Finish",
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
                    )
                }
            }
            // Close button (top-right).
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(40.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xE6FFFFFF))
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                // The close box is declared after the map inside the same Box, so it is drawn on
                // top of the map. Its click calls onDismiss, just like the dialog's own dismiss
                // request.
                Text("✕", color = Color(0xFF0D1117), fontSize = 16.sp)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Running form & physiology
// ---------------------------------------------------------------------------

private data class MetricTile(
    val key: String,
    val name: String,
    val value: String?,
    val unit: String,
    val garminOnly: Boolean,
    val band: Band?,
)

/**
 * Builds one tile per metric in a fixed order. Each tile carries a key for onInfo, a formatted
 * value, a unit, a Garmin-only flag and an optional band.
 */
@Composable
fun FormMetricsSection(d: ActivityDetail, onInfo: (String) -> Unit) {
    /**
     * Pace removes its "/km" suffix because the unit is printed separately: "5:10 /km" becomes
     * "5:10". Both HR tiles share the key "hr". The stride tile's key is "stride_length" but it is
     * graded with the "stride" band key. Values formatted with "%.1f" use the default locale, so
     * the decimal separator may be a comma.
     */
    val tiles = listOf(
        MetricTile(
            "pace", "Pace", d.pace?.replace(" /km", "")?.replace("/km", ""),
            "/km", false, null
        ),
        MetricTile(
            "hr", "Avg HR", d.avgHr?.toInt()?.toString(), "bpm", false, null
        ),
        MetricTile(
            "hr", "Max HR", d.maxHr?.toInt()?.toString(), "bpm", false, null
        ),
        MetricTile(
            "cadence", "Cadence", d.cadence?.toInt()?.toString(),
            "spm", false, bandFor("cadence", d.cadence)
        ),
        MetricTile(
            "stride_length", "Stride", d.strideCm?.toInt()?.toString(),
            "cm", false, bandFor("stride", d.strideCm)
        ),
        MetricTile(
            "vertical_oscillation", "Vert oscillation",
            d.vertOscCm?.let { "%.1f".format(it) }, "cm", true,
            bandFor("vo", d.vertOscCm)
        ),
        MetricTile(
            "vertical_ratio", "Vertical ratio",
            d.vertRatioPct?.let { "%.1f".format(it) }, "%", true,
            bandFor("vr", d.vertRatioPct)
        ),
        MetricTile(
            "ground_contact", "Ground contact", d.gctMs?.toInt()?.toString(),
            "ms", true, bandFor("gct", d.gctMs)
        ),
        MetricTile(
            "gct_balance", "Contact balance",
            d.gctBalancePct?.let { "%.1f".format(it) }, "%", true,
            bandFor("gctbal", d.gctBalancePct)
        ),
    )

    // Only metrics with a value are shown; nothing is rendered when none has one.
    val available = tiles.filter { it.value != null }
    /**
     * Returning early skips the header and the Garmin hint, so the section takes no space at all.
     */
    if (available.isEmpty()) return

    /**
     * The header row is followed by the tile grid and then an optional hint, spaced 12dp apart.
     */
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EllavioIcon("readiness", size = 18.dp); Spacer(Modifier.size(7.dp))
            SectionLabel("Running form & physiology", color = ellavioCyan)
        }

        // 2-column grid.
        available.chunked(2).forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(98.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile takes an equal weight of the row, and the row is fixed at 98dp high.
                row.forEach { t ->
                    Tile(t, Modifier.weight(1f).fillMaxHeight(), onInfo)
                }
                // A lone tile in the last row gets an equal-weight spacer, so it keeps half the
                // width. For example, 5 available tiles make rows of 2, 2 and 1, and the final row
                // gets the spacer.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The hint appears when the account lacks Garmin premium and either ground contact time or
        // vertical oscillation is missing. Vertical ratio and contact balance are not checked.
        if (!d.hasGarminPremium &&
            (d.gctMs == null || d.vertOscCm == null)
        ) {
            Text(
                "Ground contact, vertical oscillation & ratio need a Garmin watch (FIT). " +
                    "They'll fill in automatically once you connect Garmin and a run uploads.",
                color = ellavioTextMute,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Draws one metric card with a title row and an info button above the value, or above a no-data
 * placeholder when the value is null.
 */
@Composable
private fun Tile(t: MetricTile, modifier: Modifier, onInfo: (String) -> Unit) {
    val noData = t.value == null
    EllavioCard(modifier, padding = PaddingValues(12.dp)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t.name,
                    color = ellavioTextDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The info button sends the tile's key, not its display name, so both HR tiles
                // report "hr".
                InfoButton(onClick = { onInfo(t.key) })
            }
            Spacer(Modifier.height(6.dp))
            if (noData) {
                Text(
                    "—", color = ellavioTextMute, fontSize = 22.sp, fontWeight = FontWeight.Bold
                )
                // Garmin-only metrics show a grey "Connect Garmin" chip instead of a quality band;
                // other metrics just say "No data".
                if (t.garminOnly) {
                    BandChip(Band("Connect Garmin", ellavioTextMute))
                } else {
                    Text("No data", color = ellavioTextMute, fontSize = 11.sp)
                }
            } else {
                // Bottom alignment puts the small unit on the baseline of the large value, and the
                // 3dp bottom padding lifts the unit slightly.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        t.value,
                        color = ellavioText,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp,
                    )
                    Text(
                        " ${t.unit}",
                        color = ellavioTextMute,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Pace and HR tiles are built without a band, so no chip appears under them.
                t.band?.let { BandChip(it) }
            }
        }
    }
}

/**
 * Draws a small dot and a bold label, both in the band's colour.
 */
@Composable
private fun BandChip(band: Band) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(50))
                .background(band.color)
        )
        Spacer(Modifier.size(6.dp))
        Text(
            band.label,
            color = band.color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/*
 * Loads the readiness history, the AISRI history and the current VDOT through `ApiClient` with the
 * session token, in one effect keyed on a reload counter, and holds the results in remembered
 * state. Recomposition then draws one gradient card per metric that has data, or an empty, loading
 * or error card followed by an early return. Each card keeps its own selected window and passes
 * `window.days` to a chart lambda. That lambda slices the data with `windowed` (last N readings)
 * or `windowedDated` (calendar cutoff) and draws it on a Canvas. The AISRI and TAEI cards are
 * emitted before the history check, so they still appear when the readiness history is empty or
 * failed to load.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AisriHistPoint
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.ReadingPoint
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioTextMute

import java.time.LocalDate

/**
 * Vertical two-stop gradients, one per card, running from top to bottom.
 */
private val BG_AISRI = Brush.verticalGradient(listOf(Color(0xFF5B6CF0), Color(0xFF3D4FD4)))
private val BG_FITNESS = Brush.verticalGradient(listOf(Color(0xFF2E9BFF), Color(0xFF0077FF)))
private val BG_RHR = Brush.verticalGradient(listOf(Color(0xFFFF6A5F), Color(0xFFE23744)))
private val BG_HRV = Brush.verticalGradient(listOf(Color(0xFFF0554E), Color(0xFFC12B2B)))
private val BG_SLEEP = Brush.verticalGradient(listOf(Color(0xFF9B8CFF), Color(0xFF6D5AE6)))
private val BG_READY = Brush.verticalGradient(listOf(Color(0xFF22C3A6), Color(0xFF10A2C9)))

/**
 * Looked up by month number minus one in `fmtDate`.
 */
private val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

@Composable
fun VitalsTab() {
    // Treated as ordered oldest to newest: `last()` supplies the headline values and `takeLast`
    // slices the chart window.
    var history by remember { mutableStateOf(emptyList<ReadingPoint>()) }
    var aisriHist by remember { mutableStateOf(emptyList<AisriHistPoint>()) }
    // Null together with `vdotLoaded` true means the fetch succeeded but returned no value.
    var curVdot by remember { mutableStateOf<Double?>(null) }
    var vdotLoaded by remember { mutableStateOf(false) }
    // Tells "still loading" apart from "loaded but empty"; every exit path of the effect sets it
    // to true.
    var loaded by remember { mutableStateOf(false) }
    var historyError by remember { mutableStateOf<String?>(null) }
    // Bump this counter to re-run the load effect on demand (the "Try again" link on the error card).
    var reload by remember { mutableStateOf(0) }

    // Keyed on `reload`, so it runs on first composition and again on each increment. Earlier
    // results stay in state until a fetch overwrites them.
    LaunchedEffect(reload) {
        // The three sections below (history, AISRI history, TAEI) are independent fetches
        // with their own try/catch, so one failing does not prevent the others from loading.
        val tok = Session.token ?: run {
            // A null token is not "no history yet": report it as a load error.
            historyError = "You're signed out — sign in to see your check-in history."
            // Without this the empty card would keep showing its pre-load intro text instead of
            // the error branch.
            loaded = true
            return@LaunchedEffect
        }
        // Clears the previous error before a retry, so a successful retry drops the error card.
        historyError = null
        // Readiness history — the failure here owns the load-error card.
        try { history = ApiClient.readinessHistory(tok) } catch (t: Throwable) {
            // A blank or null exception message falls back to "network error" in the card text.
            historyError = t.message?.takeIf { it.isNotBlank() } ?: "network error"
        }
        // AISRI score index history — a chart like RHR.
        try { aisriHist = ApiClient.aisriHistory(tok) } catch (_: Throwable) {}
        // TAEI (Endurance). vdotLoaded is set whenever the fetch succeeds, whether or not a value
        // came back, so the card is only hidden when the load failed.
        try {
            curVdot = ApiClient.vdot(tok)
            vdotLoaded = true
        } catch (_: Throwable) { /* vdotLoaded stays false */ }
        // Set only after all three fetches have finished, so the empty and error branches wait for
        // the slowest one.
        loaded = true
    }

    // ---- Jewel value cards ----
    // AISRI Score (latest index) from the score history.
    aisriHist.lastOrNull()?.let { latest ->
        val idx = latest.index
        // Shown only when the AISRI history is non-empty. A null latest index shows a dash, and
        // null indexes are dropped from the chart.
        VitalCard(
            brush = BG_AISRI, title = "AISRI Score", icon = Icons.Filled.Insights,
            latestValue = idx?.toString() ?: "—", unit = "/100",
            dateSub = fmtDate(latest.date) + " · Index",
            chart = { mod, days -> AreaLineChart(windowedDated(aisriHist.map { it.date to it.index?.toDouble() }, days), mod) },
        )
    }

    // TAEI card (latest VDOT): shown once a value exists or the fetch succeeded; without a value
    // it prompts the athlete to log a race.
    val vdot = curVdot
    // Hidden while the fetch is pending and after a failed fetch, unless a value was already
    // stored.
    if (vdot != null || vdotLoaded) {
        // `kotlin.math.round` rounds halves to even, so 47.6 gives "48" and 46.5 gives "46".
        val taei = vdot?.let { kotlin.math.round(it).toInt().toString() } ?: "—"
        VitalCard(
            brush = BG_FITNESS,
            title = "TAEI",
            icon = Icons.Filled.DirectionsRun,
            latestValue = taei,
            unit = "",
            dateSub = if (vdot != null) "ELLAVIO Endurance Index · from your races and time trials"
            else "Log a race or time trial to set your TAEI",
            chart = null,
        )
    }

    // ---- Empty / load-error states ----
    if (history.isEmpty()) {
        // Shown whenever the history is empty, including during the first load.
        EllavioCard(Modifier.fillMaxWidth()) {
            // Distinguish a failed load from a genuinely empty history.
            when {
                // Reached only once loading finished with an error, for example the signed-out
                // case or a thrown fetch.
                loaded && historyError != null -> Column {
                    Text(
                        "Couldn't load your check-in history ($historyError).",
                        color = ellavioTextMute, fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Try again",
                        color = ellavioCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable {
                                // Resetting `loaded` first makes the card show the intro text
                                // while the retry runs. The increment then restarts the effect.
                                loaded = false
                                reload++
                            }
                            .padding(vertical = 4.dp),
                    )
                }
                // Loaded with no error and still empty, so the history really has no readings.
                loaded -> Column {
                    Text("No vitals history yet.", color = ellavioTextMute, fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Log your first sleep score to see your RHR, HRV, sleep and readiness trends.",
                        color = ellavioTextMute, fontSize = 13.sp,
                    )
                }
                else -> Column {
                    // The state before the first load completes.
                    Text("Let's log your biometric readings", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Record your daily sleep scores manually for now. Automated Health Connect sync with your Wearable is coming soon.",
                        color = ellavioTextMute, fontSize = 13.sp,
                    )
                }
            }
        }
        // This early return skips the metric cards and the band explainer, but the AISRI and TAEI
        // cards above are already emitted.
        return
    }

    // Each card reads its field from this one reading, so a card can show a dash when the latest
    // reading lacks a value that older readings have.
    val latest = history.last()

    // ---- Resting Heart Rate ----
    if (history.any { it.rhr != null }) {
        // The card appears if any reading has an RHR value, while the headline uses only the
        // latest reading.
        val rhr = latest.rhr
        VitalCard(
            brush = BG_RHR, title = "Resting Heart Rate", icon = Icons.Filled.Favorite,
            latestValue = rhr?.toString() ?: "—", unit = "BPM",
            dateSub = fmtDate(latest.date) + " · Resting",
            chart = { mod, days -> AreaLineChart(windowed(history, days) { it.rhr?.toDouble() }, mod) },
        )
    }

    // ---- Heart Rate Variability ----
    if (history.any { it.hrv != null }) {
        val hrv = latest.hrv
        // HRV is a Double rounded half-to-even for display, while the chart plots the raw values.
        VitalCard(
            brush = BG_HRV, title = "Heart Rate Variability", icon = Icons.Filled.MonitorHeart,
            latestValue = hrv?.let { kotlin.math.round(it).toInt().toString() } ?: "—", unit = "ms",
            dateSub = fmtDate(latest.date) + " · RMSSD",
            chart = { mod, days -> EcgLine(windowed(history, days) { it.hrv }, mod) },
        )
    }

    // ---- Sleep ----
    if (history.any { it.sleepHours != null }) {
        val sh = latest.sleepHours
        // Formatted by `fmtSleep`, for example 7.5 becomes "7h 30m". Its unit is empty because the
        // text carries its own units.
        VitalCard(
            brush = BG_SLEEP, title = "Sleep", icon = Icons.Filled.Bedtime,
            latestValue = sh?.let { fmtSleep(it) } ?: "—", unit = "",
            dateSub = fmtDate(latest.date) + " · Time asleep",
            chart = { mod, days -> BarsChart(windowed(history, days) { it.sleepHours }, mod) },
        )
    }

    // ---- Readiness (green) ----
    if (history.any { it.score != null }) {
        // The band key is made readable by replacing underscores and capitalising the first
        // letter, so "yellow_low" shows as "Yellow low".
        VitalCard(
            brush = BG_READY, title = "Readiness", icon = Icons.Filled.BatteryChargingFull,
            latestValue = latest.score?.toString() ?: "—", unit = "/100",
            dateSub = fmtDate(latest.date) + " · " + (latest.band?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "—"),
            chart = { mod, days -> AreaLineChart(windowed(history, days) { it.score?.toDouble() }, mod) },
        )
    }

    // ---- Readiness-band explainer ----
    EllavioCard(Modifier.fillMaxWidth()) {
        Text("How your readiness score works", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Listed in display order. The keys are the same band strings that `bandColor` maps to
            // dot colours.
            listOf(
                "capped_green" to "The backend added the sleep adjustment but held the band to within one step — your body energy sets the ceiling.",
                "green" to "You slept at or above your baseline range",
                "yellow_low" to "Your sleep was slightly below your baseline",
                "orange" to "Your sleep was moderately below your baseline",
                "red" to "Your sleep was well below baseline or your reading was an outlier",
                "not_calculated" to "AISRI score isn't set yet — check your body energy in Sleep (HRV) Assessment",
            ).forEach { (band, hint) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A coloured dot taken from `bandColor` for this band key.
                    Box(Modifier.size(12.dp).clip(CircleShape).background(bandColor(band)))
                    Text(
                        band.replace('_', ' ').replaceFirstChar { it.uppercase() },
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(86.dp),
                    )
                    // The fixed 86dp label column keeps every hint starting at the same x, and the
                    // weight lets the hints wrap in the remaining width.
                    Text(hint, color = ellavioTextMute, fontSize = 12.sp, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/** A gradient value card: title + icon, latest value + unit, a date sub-line and, when a chart is
 *  given, window pills above a chart sliced to the selected window. */
@Composable
private fun VitalCard(
    brush: Brush, title: String, icon: ImageVector,
    latestValue: String, unit: String, dateSub: String,
    chart: (@Composable (Modifier, Int) -> Unit)?,
) {
    // Each card has its own window selection, starting at MONTH. Changing it recomposes only this
    // card's chart.
    var window by remember { mutableStateOf(VWindow.MONTH) }
    // The minimum height keeps cards without a chart, such as TAEI, at least 220dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 220.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(brush)
            .padding(18.dp),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Label row + icon
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.height(12.dp))
            // Window pills (only if a chart is shown)
            if (chart != null) {
                // Selecting a pill updates `window`, which changes the `days` passed to the chart
                // below.
                WindowPills(selected = window, onSelect = { window = it })
                Spacer(Modifier.height(14.dp))
            }
            // Value + unit
            Row(verticalAlignment = Alignment.Bottom) {
                Text(latestValue, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                // A blank unit is skipped entirely, which avoids a stray leading space for TAEI
                // and Sleep.
                if (unit.isNotBlank()) {
                    Text(" $unit", color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp,
                        modifier = Modifier.padding(bottom = 6.dp))
                }
            }
            Text(dateSub, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            // Chart
            if (chart != null) {
                Spacer(Modifier.height(12.dp))
                // The chart gets a fixed 90dp-high area and the day count of the selected window.
                chart(Modifier.fillMaxWidth().height(90.dp), window.days)
            }
        }
    }
}

@Composable
private fun WindowPills(selected: VWindow, onSelect: (VWindow) -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x1FFFFFFF))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One pill per `VWindow` entry in declaration order. The active one gets a brighter
        // background and full-white text.
        for (w in VWindow.entries) {
            val active = w == selected
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (active) Color(0x33FFFFFF) else Color.Transparent)
                    .clickable { onSelect(w) }
                    .padding(horizontal = 16.dp, vertical = 7.dp),
            ) {
                Text(
                    w.label,
                    color = if (active) Color.White else Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Area+line chart in white (used for AISRI, RHR and Readiness). values is oldest→newest. */
@Composable
private fun AreaLineChart(values: List<Double>, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // At least two points are needed because `x` divides by `size - 1`.
        if (values.size < 2) return@Canvas
        val min = values.min(); val max = values.max()
        // Values from 50 to 60 give range 10 × 1.06 = 10.6, which leaves headroom above the max. A
        // flat series uses 1.06, so the line sits at the bottom.
        val range = (max - min).let { if (it <= 0.0) 1.0 else it } * 1.06
        // Points are spaced evenly by index, not by date: three points land at 0, w/2 and w.
        fun x(i: Int) = i / (values.size - 1f) * size.width
        // On a 100px-high canvas with values from 50 to 60, the max maps to 100 − 84.9 − 4 ≈ 11.1
        // and the min to 96. The 4px offset keeps the stroke off the bottom edge.
        fun y(v: Double) = size.height - (((v - min) / range).toFloat() * size.height * 0.9f) - 4f

        // filled area under the line
        val fill = Path().apply {
            // Starts at the bottom-left, follows the data line, drops to the bottom-right and
            // closes, forming the shaded area.
            moveTo(0f, size.height)
            values.forEachIndexed { i, v -> lineTo(x(i), y(v)) }
            lineTo(x(values.size - 1), size.height)
            close()
        }
        // The fill fades from semi-transparent white at the top to almost clear at the bottom.
        drawPath(fill, Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x05FFFFFF))))
        // line stroke
        val line = Path().apply {
            values.forEachIndexed { i, v ->
                if (i == 0) moveTo(x(i), y(v)) else lineTo(x(i), y(v))
            }
        }
        drawPath(line, Color.White, style = Stroke(width = 4f, cap = StrokeCap.Round))
        // last-point dot
        drawCircle(Color.White, radius = 6f, center = Offset(x(values.size - 1), y(values.last())))
    }
}

/** ECG-style polyline (used for HRV). */
@Composable
private fun EcgLine(values: List<Double>, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // grid lines
        for (i in 0..3) {
            // For i from 0 to 3 this draws four lines at 0, ⅓, ⅔ and the full height. They come
            // before the size check, so a chart with fewer than two points still shows the grid.
            val gy = size.height * i / 3f
            drawLine(Color(0x22FFFFFF), Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1f)
        }
        if (values.size < 2) return@Canvas
        val min = values.min(); val max = values.max()
        // Uses the same scaling as `AreaLineChart`, so the HRV line sits in the same vertical
        // band.
        val range = (max - min).let { if (it <= 0.0) 1.0 else it } * 1.06
        fun x(i: Int) = i / (values.size - 1f) * size.width
        fun y(v: Double) = size.height - (((v - min) / range).toFloat() * size.height * 0.9f) - 4f
        val line = Path().apply {
            values.forEachIndexed { i, v -> if (i == 0) moveTo(x(i), y(v)) else lineTo(x(i), y(v)) }
        }
        drawPath(line, Color.White, style = Stroke(width = 3f, cap = StrokeCap.Round))
        drawCircle(Color.White, radius = 5f, center = Offset(x(values.size - 1), y(values.last())))
    }
}

/** Rounded vertical bars (used for Sleep). */
@Composable
private fun BarsChart(values: List<Double>, modifier: Modifier) {
    Canvas(modifier = modifier) {
        if (values.isEmpty()) return@Canvas
        // Bars are scaled from zero against the max, not the min. With a max of 8h, a 6h bar is
        // 0.75 × 0.92 = 69% of the height. A non-positive max is treated as 1.
        val max = values.max().let { if (it <= 0.0) 1.0 else it }
        val n = values.size
        // Each value gets an equal slot, with the bar at 1/1.3 of it, centred. On a 300px canvas
        // with 10 values, the slot is 30, the bar about 23.1 and the side gaps about 3.5 each.
        val slot = size.width / n
        val barW = slot / 1.3f
        val pad = slot - barW
        values.forEachIndexed { i, v ->
            val h = ((v / max).toFloat()) * size.height * 0.92f
            val left = i * slot + pad / 2f
            val top = size.height - h
            drawRoundRect(
                color = Color(0xCCFFFFFF),
                topLeft = Offset(left, top),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 3f, barW / 3f),
            )
        }
    }
}

// ---------- helpers ----------

/** Dot colour of a readiness band: green, yellow, orange, red; not calculated is muted. */
private fun bandColor(band: String): Color = when (band) {
    "capped_green", "green" -> ellavioGreen
    "yellow_low" -> Color(0xFFFBBF24)
    "orange" -> ellavioOrange
    "red" -> ellavioRed
    else -> ellavioTextMute
}

/** Returns the non-null selected values of the last `days` readings (oldest→newest). */
private fun windowed(
    history: List<ReadingPoint>, days: Int, sel: (ReadingPoint) -> Double?,
): List<Double> = history.takeLast(days).mapNotNull(sel)

/** Like [windowed] but for dated points (the AISRI history): keeps only those within the window. */
private fun windowedDated(points: List<Pair<String, Double?>>, days: Int): List<Double> {
    // The cutoff includes today: for 7 days it is today minus 6, using the device's current date.
    val cutoff = LocalDate.now().minusDays((days - 1).toLong())
    return points.filter { (date, _) ->
        val d = runCatching { LocalDate.parse(date.take(10)) }.getOrNull()
        d == null || !d.isBefore(cutoff)
    }.mapNotNull { it.second }
}

private fun fmtDate(iso: String?): String {
    // Null becomes an empty string. Blank or short strings are returned unchanged.
    if (iso.isNullOrBlank() || iso.length < 10) return iso ?: ""
    return try {
        // Produces the day without a leading zero, the month abbreviation and the year. The month
        // is clamped to 1–12, so an out-of-range month shows as Jan or Dec. Any parse or index
        // failure returns the input as it was.
        val y = iso.substring(0, 10)
        val parts = y.split("-")
        "${parts[2].toInt()} ${MONTHS[(parts[1].toInt() - 1).coerceIn(0, 11)]} ${parts[0]}"
    } catch (_: Exception) { iso }
}

private fun fmtSleep(h: Double): String {
    val hh = h.toInt()
    // Rounding the fraction can reach 60: 7.995h gives round(59.7) = 60 minutes, which the next
    // line carries over to "8h 0m".
    val mm = kotlin.math.round((h - hh) * 60).toInt()
    return if (mm >= 60) "${hh + 1}h 0m" else "${hh}h ${mm}m"
}

/*
 * Shows a modal bottom sheet that fetches a report card for the chosen period and draws it as a
 * large engine figure, a period toggle and four detail cards. ReportCardSheet holds the period,
 * card and loading state. Changing the period relaunches the fetch effect, which replaces or
 * clears the card. The four section composables all read the same ReportCard and look up zones by
 * key in ZONE_META order, so a zone missing from the data shows a dash. ProgressRing, ZoneDonut
 * and AccuracyBar animate their fill over 900 ms, and HistRow is internal so the rest of the
 * module can reuse it.
 */
package com.ellavio.aisri.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.ReportCard
import com.ellavio.aisri.data.api.ZonePct
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.pillarMobility
import kotlin.coroutines.cancellation.CancellationException

// Report card sheet: the TAEI engine summary with a period toggle and detail cards.

private val ZONE_META = listOf(
    Triple("easy", "Easy", ellavioGreen),
    Triple("marathon", "Marathon", ellavioBlue),
    Triple("threshold", "Threshold", ellavioOrange),
    Triple("interval", "Interval", ellavioCyan),
    Triple("repetition", "Repetition", pillarMobility),
)
/**
 * The first value of each pair is the key passed to ApiClient.reportCard and compared with the
 * period state; the second is the tab label.
 */
private val PERIODS = listOf("1w" to "1W", "1m" to "1M", "6m" to "6M", "1y" to "1Y")

/**
 * The summary sheet: big TAEI engine, a 1W/1M/6M/1Y toggle, then four detail cards.
 */
@Composable
fun ReportCardSheet(onDismiss: () -> Unit) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts at "1w", the first PERIODS key, so the 1W tab is highlighted and fetched when the
    // sheet opens.
    var period by remember { mutableStateOf("1w") }
    // Stays null until a result arrives; while it is null the four detail cards are hidden.
    var card by remember { mutableStateOf<ReportCard?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on period, so tapping a tab cancels any fetch still running and starts a new one for
    // the new key.
    LaunchedEffect(period) {
        loading = true
        // With no session token the effect returns before clearing loading, so the sheet keeps
        // showing the placeholder or the previous card.
        val token = Session.token ?: return@LaunchedEffect
        // A failed call clears the card, so the previous period's card is not left on screen. The
        // trailing lambda also sets the card and clears loading, so an early result can show
        // before the call returns. Either way loading ends false.
        runCatching { card = ApiClient.reportCard(token, period) { card = it; loading = false } }
            .onFailure { if (it !is CancellationException) card = null }
        loading = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = ellavioSurface) {
        // A local snapshot of the delegated state, so the null checks below can smart-cast it to
        // non-null.
        val r = card
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // big engine summary
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("TAEI", color = ellavioTextMute, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // A null engine shows a dash instead of a number.
                Text(r?.engine?.toString() ?: "—", color = ellavioBlue,
                    fontSize = 44.sp, fontWeight = FontWeight.Black)
                r?.engineInsight?.let {
                    Text(it, color = ellavioTextDim, fontSize = 12.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 2.dp))
                }
            }

            // period toggle
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(ellavioSurfaceAlt)) {
                // Each tab takes an equal share of the row through weight(1f). Tapping the tab
                // that is already active writes the same value, so the effect does not run again.
                PERIODS.forEach { (k, label) ->
                    val active = k == period
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (active) ellavioBlue else Color.Transparent)
                            .clickable { period = k }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (active) Color.White else ellavioTextDim,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // The placeholder shows only while loading with no card. When the period changes and
            // the fetch succeeds or is cancelled, the old card stays on screen instead of the
            // placeholder until the new one arrives.
            if (loading && r == null) {
                Text("Reading your training…", color = ellavioTextMute, fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 20.dp))
            }

            // All four cards appear together, and only once a card exists.
            if (r != null) {
                EllavioCard(Modifier.fillMaxWidth()) { Section1(r) }
                EllavioCard(Modifier.fillMaxWidth()) { Section2(r) }
                EllavioCard(Modifier.fillMaxWidth()) { Section3(r) }
                EllavioCard(Modifier.fillMaxWidth()) { Section4(r) }
            }

            Spacer(Modifier.height(22.dp))
        }
    }
}

// ---------------------------------------------------------------------------
// Section 1 — your aerobic engine: zone donut + legend
// ---------------------------------------------------------------------------
@Composable
private fun Section1(r: ReportCard) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("YOUR AEROBIC ENGINE", color = ellavioTextMute, fontSize = 10.sp,
            fontWeight = FontWeight.Bold)
        r.distributionInsight?.let {
            Text(it, color = ellavioText, fontSize = 13.sp)
        }

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The donut and the legend beside it follow the same ZONE_META order and colours.
            ZoneDonut(r.zones, Modifier.size(118.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                ZONE_META.forEach { (key, label, color) ->
                    val pct = r.zones.firstOrNull { it.zone == key }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        Box(Modifier.size(9.dp).clip(RoundedCornerShape(3.dp)).background(color))
                        Text(label, color = ellavioTextDim, fontSize = 11.sp, modifier = Modifier.weight(1f))
                        Text(pct?.pct?.let { "$it%" } ?: "—", color = ellavioText,
                            fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Section 2 — periodisation: readiness ring
// ---------------------------------------------------------------------------
@Composable
private fun Section2(r: ReportCard) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("PERIODISATION", color = ellavioTextMute, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // Fallback text shown when the card has no phase insight.
        Text(r.phaseInsight ?: "The periodisation model is adapting to your latest data.",
            color = ellavioText, fontSize = 13.sp)

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // A null readiness counts as 0. For example, 65 gives fraction 0.65 and the label
            // "65%". ProgressRing clamps the fraction, so a value above 100 fills the ring while
            // the label shows the raw number.
            ProgressRing((r.readinessPct ?: 0) / 100f, ellavioOrange,
                Modifier.size(84.dp), "${r.readinessPct ?: 0}%")
            Column(Modifier.fillMaxWidth()) {
                Text("Readiness this week.", color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                r.phaseSummary?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, color = ellavioTextDim, fontSize = 11.sp)
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Section 3 — time in each zone as bars
// ---------------------------------------------------------------------------
@Composable
private fun Section3(r: ReportCard) {
    Column {
        Text("TIME IN ZONE", color = ellavioTextMute, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // One bar per ZONE_META entry in that order. A missing zone passes null, which gives an
        // empty bar and a dash.
        ZONE_META.forEach { (key, label, color) ->
            AccuracyBar(label, r.zones.firstOrNull { it.zone == key }?.pct, color)
        }
    }
}

// ---------------------------------------------------------------------------
// Section 4 — your numbers
// ---------------------------------------------------------------------------
@Composable
private fun Section4(r: ReportCard) {
    Column {
        Text("YOUR NUMBERS", color = ellavioTextMute, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Uses the same dash fallback as the big engine figure at the top of the sheet.
        HistRow("TAEI", r.engine?.toString() ?: "—")
        ZONE_META.forEach { (key, label, _) ->
            HistRow(label, r.zones.firstOrNull { it.zone == key }?.pct?.let { "$it%" } ?: "—")
        }
    }
}

/**
 * Draws a faint full-circle track and an animated arc that starts at the top (-90°) and runs
 * clockwise for the clamped fraction, with the centre text laid over it.
 */
@Composable
private fun ProgressRing(fraction: Float, color: Color, modifier: Modifier, centre: String) {
    val f by animateFloatAsState(fraction.coerceIn(0f, 1f), tween(900, easing = FastOutSlowInEasing),
        label = "ring")
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxWidth().height(84.dp)) {
            // The stroke is 12% of the smaller side. The arc is shrunk by one stroke width because
            // the stroke is drawn centred on the path. For example, on an 84 dp square the stroke
            // is about 10 dp and the arc about 74 dp across.
            val stroke = Stroke(width = size.minDimension * 0.12f, cap = StrokeCap.Round)
            val arc = Size(size.minDimension - stroke.width, size.minDimension - stroke.width)
            // centre the square ring inside the canvas
            val off = Offset((size.width - arc.width) / 2, (size.height - arc.height) / 2)
            drawArc(Color(0x14000000), 0f, 360f, false, off, arc, style = stroke)
            drawArc(color, -90f, 360f * f, false, off, arc, style = stroke)
        }
        Text(centre, color = ellavioText, fontSize = 17.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Draws one butt-capped segment per ZONE_META zone that has a positive percentage, each sized in
 * proportion to the sum of all zone percentages.
 */
@Composable
private fun ZoneDonut(zones: List<ZonePct>, modifier: Modifier) {
    var started by remember { mutableStateOf(false) }
    // Flipping started after the first composition makes the sweep animate from 0 to 1 once. Later
    // changes to zones redraw at full sweep without animating again.
    LaunchedEffect(Unit) { started = true }
    val sweep by animateFloatAsState(if (started) 1f else 0f, tween(900, easing = FastOutSlowInEasing), label = "donut")
    Canvas(modifier) {
        val stroke = Stroke(width = size.minDimension * 0.14f, cap = StrokeCap.Butt)
        // Width and height are used separately, so the ring is a circle only when the modifier is
        // square, as the 118 dp size in Section1 is.
        val arc = Size(size.width - stroke.width, size.height - stroke.width)
        val off = Offset(stroke.width / 2, stroke.width / 2)
        // Sums every entry in zones, including keys not in ZONE_META, which are not drawn and so
        // leave part of the track visible. The floor of 1 avoids dividing by zero when all values
        // are zero or null. For example, easy 60 and threshold 20 give a total of 80, so the
        // segments are 270° and 90°.
        val total = zones.sumOf { it.pct ?: 0 }.coerceAtLeast(1)
        drawArc(Color(0x14000000), 0f, 360f, false, off, arc, style = stroke)
        var start = -90f
        ZONE_META.forEach { (key, _, color) ->
            val pct = zones.firstOrNull { it.zone == key }?.pct ?: 0
            // Zones at zero are skipped, so they add no segment and do not move the start angle.
            if (pct > 0) {
                val s = 360f * pct / total
                // Only the drawn length is scaled by sweep, while start advances by the full
                // share. During the intro, each segment grows from its final starting angle.
                drawArc(color, start, s * sweep, false, off, arc, style = stroke)
                start += s
            }
        }
    }
}

/**
 * Shows a labelled horizontal bar whose fill width animates to pct/100 of the row. For example, 35
 * fills 35% of the track, and null shows an empty bar with a dash.
 */
@Composable
private fun AccuracyBar(label: String, pct: Int?, color: Color) {
    // The zone label is used as the animation label, which separates the bars in animation
    // tooling.
    val f by animateFloatAsState((pct ?: 0) / 100f, tween(900, easing = FastOutSlowInEasing), label = label)
    Column(Modifier.padding(vertical = 4.dp)) {
        Row {
            Text(label, color = ellavioTextDim, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(pct?.let { "$it%" } ?: "—", color = ellavioText, fontSize = 12.sp,
                fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(Color(0x14000000))) {
            Box(Modifier.fillMaxWidth(f).height(6.dp).clip(RoundedCornerShape(50)).background(color))
        }
    }
}

/**
 * A label-value line: the label takes the remaining width, which pushes the bold value to the
 * right edge.
 */
@Composable
internal fun HistRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(label, color = ellavioTextDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

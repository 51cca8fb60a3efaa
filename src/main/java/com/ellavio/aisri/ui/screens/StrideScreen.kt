/*
 * Shows a scrollable running-form screen that fetches running-dynamics data once and shows one
 * card per metric. StrideScreen keeps the fetched Dynamics and a loaded flag in remembered state.
 * A LaunchedEffect fills that state, and the body uses it to choose between loading text, empty
 * text or the metric list. MetricRow turns each DynMetric into a card with its mean, unit,
 * optional target range and a status badge. strideGlyph picks the card's icon name from the metric
 * label.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.DynMetric
import com.ellavio.aisri.data.api.Dynamics
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.components.Tag
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Running-form screen: lists the running-dynamics metrics with their status. */
@Composable
fun StrideScreen(onBack: () -> Unit) {
    var dyn by remember { mutableStateOf<Dynamics?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // The Unit key runs this fetch once each time the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        // With no token no request is made, and runCatching swallows any failure of the call. In
        // both cases dyn stays null, and setting loaded afterwards switches the text from loading
        // to no data.
        Session.token?.let { runCatching { dyn = ApiClient.dynamics(it) } }
        loaded = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Running form", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copied to a local so the when branches can smart-cast it to non-null, which a
            // delegated var does not allow.
            val d = dyn
            when {
                // A null value with loaded false means the fetch is still running; with loaded
                // true it means there was no token or the call failed.
                d == null -> Text(if (loaded) "No running-form data yet." else "Loading…",
                    color = ellavioTextMute, fontSize = 14.sp)
                d.metrics.isEmpty() -> Text("No running-form data. Sync a watch with form metrics.",
                    color = ellavioTextMute, fontSize = 14.sp)
                else -> {
                    SectionLabel("Running form", color = ellavioCyan)
                    Text("${d.activityCount} runs · 90-day window", color = ellavioTextMute, fontSize = 13.sp)
                    d.metrics.forEach { MetricRow(it) }
                }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}

@Composable
private fun MetricRow(metric: DynMetric) {
    // A missing mean or empty samples gives "No data" before status is checked. Otherwise "good"
    // and "critical" get their own badges, and any other status string, including unknown ones,
    // falls to "Watch".
    val (badge, color) = if (metric.mean == null || metric.samples.isEmpty()) {
        "No data" to ellavioTextMute
    } else when (metric.status) {
        "good" -> "On track" to ellavioGreen
        "critical" -> "Fix" to ellavioRed
        else -> "Watch" to ellavioOrange
    }
    EllavioCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EllavioIcon(strideGlyph(metric.label), size = 22.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(metric.label, color = ellavioTextDim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.Bottom) {
                    // The mean is shown with one decimal in the default locale, so 172.46 shows as
                    // "172.5".
                    Text(metric.mean?.let { "%.1f".format(it) } ?: "—",
                        color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(" ${metric.unit}", color = ellavioTextMute, fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 3.dp))
                }
                if (metric.targetLow != null && metric.targetHigh != null) {
                    // toInt truncates, so a 4.8 to 5.6 range shows as "target 4–5".
                    Text("target ${metric.targetLow.toInt()}–${metric.targetHigh.toInt()} ${metric.unit}",
                        color = ellavioTextMute, fontSize = 11.sp)
                }
            }
            // The badge background uses the same colour at 15% alpha.
            Tag(badge, color, color.copy(alpha = 0.15f))
        }
    }
}

private fun strideGlyph(label: String): String {
    val l = label.lowercase()
    // Matches substrings of the lowercased label, so "Stride length" gets "pace" and "Vertical
    // oscillation" gets "run".
    return if (l.contains("cadence") || l.contains("pace") || l.contains("speed") || l.contains("stride"))
        "pace" else "run"
}

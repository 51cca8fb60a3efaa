/*
 * Compose screens list the saved GPS segments and show the recorded efforts for one segment. Both
 * screens call SegmentStore.init with the current context inside a LaunchedEffect before reading
 * from the store. They keep the results in remembered state, so the first frame renders with empty
 * or null values and recomposes once loading finishes. The list reports a tapped segment's id
 * through onOpenSegment, and the detail screen loads that id and draws one EffortRow per effort.
 * fmtDur turns second counts into clock-style text for both screens.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.EmojiEvents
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Segment
import com.ellavio.aisri.data.SegmentEffort
import com.ellavio.aisri.data.SegmentStore
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg
import kotlin.collections.emptyList
import kotlin.text.take

@Composable
fun SegmentsScreen(onBack: () -> Unit, onOpenSegment: (Long) -> Unit) {
    val ctx = LocalContext.current
    var segments by remember { mutableStateOf<List<Segment>>(emptyList()) }
    // Keyed on Unit, this effect runs once each time the screen enters composition, and init has
    // to come before allSegments. Until it finishes, segments stays empty, so the "No segments
    // yet" text can show briefly.
    LaunchedEffect(Unit) { SegmentStore.init(ctx); segments = SegmentStore.allSegments() }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("GPS segments", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Spacer(Modifier.size(4.dp))
            Text("Named stretches of road or trail from your own runs. Finish a run over the same start/end points and ELLAVIO logs your time automatically — no watch or subscription needed.", color = ellavioTextMute, fontSize = 12.sp)
            if (segments.isEmpty()) {
                Spacer(Modifier.size(8.dp))
                Text("No segments yet. Save a run, then mark it as a segment from the run summary to start tracking a PR.", color = ellavioTextMute, fontSize = 13.sp)
            } else {
                // The plural suffix follows the count, so 1 gives "1 segment" and 3 gives "3
                // segments".
                SectionLabel("${segments.size} segment${if (segments.size == 1) "" else "s"}", color = ellavioCyan)
                segments.forEach { SegmentRow(it, onOpenSegment) }
            }
            Spacer(Modifier.size(12.dp))
        }
    }
}

@Composable
private fun SegmentRow(segment: Segment, onOpen: (Long) -> Unit) {
    // Both values are read from the store directly during composition. This relies on init having
    // already run, which holds here because rows appear only after SegmentsScreen's effect has
    // filled segments.
    val best = SegmentStore.bestEffort(segment.id)
    val count = SegmentStore.effortCount(segment.id)
    EllavioCard(modifier = Modifier.fillMaxWidth().clickable { onOpen(segment.id) }, padding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(segment.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // distanceM is in metres, so 2345 m with one effort renders as "2.35 km · 1
                // effort".
                Text("%.2f km · %d effort%s".format(segment.distanceM / 1000.0, count, if (count == 1) "" else "s"), color = ellavioTextMute, fontSize = 12.sp)
            }
            // The trophy and time column appear only when the store has a best effort for this
            // segment. Otherwise the row goes straight from the text to the arrow.
            if (best != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.EmojiEvents, null, Modifier.size(14.dp), tint = ellavioOrange)
                        Spacer(Modifier.size(4.dp))
                        Text(fmtDur(best.durationS), color = ellavioGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    Text("best time", color = ellavioTextMute, fontSize = 10.sp)
                }
                Spacer(Modifier.size(8.dp))
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = ellavioTextMute)
        }
    }
}

/**
 * Times under an hour drop the hour field, so 125 gives "2:05" and 3725 gives h=1, m=2, s=5, or
 * "1:02:05". Minutes and seconds are zero-padded only after a leading field.
 */
fun fmtDur(sec: Int): String {
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

@Composable
fun SegmentDetailScreen(segmentId: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var segment by remember { mutableStateOf<Segment?>(null) }
    var efforts by remember { mutableStateOf<List<SegmentEffort>>(emptyList()) }
    // The effect is keyed on segmentId, so navigating to a different id reloads both the segment
    // and its efforts.
    LaunchedEffect(segmentId) {
        SegmentStore.init(ctx)
        segment = SegmentStore.segment(segmentId)
        efforts = SegmentStore.effortsFor(segmentId)
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(segment?.name ?: "Segment", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // segment is null both before the effect finishes and when the store has no segment
            // with this id, so this text covers both cases.
            if (segment == null) { Text("Segment not found.", color = ellavioTextMute, fontSize = 14.sp) }
            else {
                EllavioCard(modifier = Modifier.fillMaxWidth()) {
                    // A property read through a `by` delegate cannot be smart-cast after the null
                    // check above, so `!!` is used to reach distanceM.
                    Column { SectionLabel("Segment distance", color = ellavioCyan); Text("%.2f km".format(segment!!.distanceM / 1000.0), color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                }
                SectionLabel("Efforts · fastest first", color = ellavioCyan)
                // Only index 0 gets the trophy and green time, so the "fastest first" label holds
                // only as long as effortsFor returns efforts sorted by ascending duration.
                if (efforts.isEmpty()) Text("No efforts recorded yet.", color = ellavioTextMute, fontSize = 13.sp)
                else efforts.forEachIndexed { i, e -> EffortRow(e, i == 0) }
            }
            Spacer(Modifier.size(12.dp))
        }
    }
}

@Composable
private fun EffortRow(effort: SegmentEffort, isBest: Boolean) {
    EllavioCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isBest) { Icon(Icons.Filled.EmojiEvents, null, Modifier.size(18.dp), tint = ellavioOrange); Spacer(Modifier.size(8.dp)) }
            Column(Modifier.weight(1f)) {
                Text(effort.activityName, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // take(10) keeps the leading yyyy-MM-dd part of an ISO-8601 timestamp before
                // Dates.ddmmyyyy reformats it. A shorter string is passed through whole.
                Text(Dates.ddmmyyyy(effort.dateIso.take(10)), color = ellavioTextMute, fontSize = 11.sp)
            }
            // The best effort's time is green and every other time is dimmed, which matches the
            // trophy shown at the start of the row.
            Text(fmtDur(effort.durationS), color = if (isBest) ellavioGreen else ellavioTextDim, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

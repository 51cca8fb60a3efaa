/*
 * Shows the signed-in user's weekly training template, fetched from the API, with loading, error,
 * empty and per-day views. ScheduleScreen keeps the fetched days, a loaded flag and a retry
 * counter. An effect keyed on that counter calls ApiClient.schedule with the session token, so
 * tapping retry in the error view runs the fetch again. DayRow draws each day: it merges the AM
 * and PM entries, and typePill and typeGlyph turn each entry into a label, a color and an icon.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.ScheduleDay
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioNavy
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.pillarMobility

// Weekly schedule screen.

@Composable
fun ScheduleScreen(onBack: () -> Unit) {
    // Null covers two cases, still fetching and a failed fetch. The loaded flag below tells them
    // apart.
    var days by remember { mutableStateOf<List<ScheduleDay>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Only a change in this value matters. It is the LaunchedEffect key, so each increment from
    // the error view cancels the effect and starts it again.
    var retry by remember { mutableStateOf(0) }
    LaunchedEffect(retry) {
        // With no token the effect returns before it touches either flag, so the screen keeps
        // showing the loading text.
        val t = Session.token ?: return@LaunchedEffect
        // Both flags are reset so that a retry shows "Loading…" again instead of the previous
        // error.
        loaded = false; days = null
        // runCatching catches any exception from the call. On failure days stays null, which makes
        // the branch below show LoadError.
        runCatching { days = ApiClient.schedule(t) }
        // Set whether the fetch succeeded or failed. That is what turns a null days into the error
        // state rather than the loading state.
        loaded = true
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Weekly schedule", onBack = onBack)
        // weight(1f) gives this column the height left under the top bar, so only the content
        // scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionLabel("Training week", color = ellavioCyan)
            Text("Your training-week template.", color = ellavioTextMute, fontSize = 13.sp)
            // The two null checks must come first, because they make the later days!! uses
            // non-null. For example, a failed fetch leaves days null with loaded true, which picks
            // the second branch.
            when {
                days == null && !loaded -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                days == null -> LoadError({ retry++ }, "Couldn't load your schedule.")
                days!!.isEmpty() -> Text("No schedule set yet.", color = ellavioTextMute, fontSize = 14.sp)
                else -> days!!.forEach { DayRow(it) }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}

/** Display label and color for a session type. */
private fun typePill(t: String): Pair<String, Color> = when (t.lowercase()) {
    "mobility" -> "Mobility" to pillarMobility
    "strength" -> "Strength" to ellavioOrange
    "run" -> "Run" to ellavioBlue
    "rest" -> "Rest" to ellavioTextMute
    else -> t.replaceFirstChar { it.uppercase() } to ellavioTextDim
}

/** Icon name for a session type. */
private fun typeGlyph(t: String): String = when (t.lowercase()) {
    "mobility" -> "mobility"; "strength" -> "strength"; "rest" -> "rest"; "long" -> "long"; else -> "run"
}

/**
 * Draws one day card, with a day-name pill on the left and either a rest marker or the day's
 * session pills on the right.
 */
@Composable
private fun DayRow(d: ScheduleDay) {
    // AM entries come before PM entries, and blank entries are dropped. For example, am ["run"]
    // and pm [""] give ["run"].
    val sessions = (d.am + d.pm).filter { it.isNotBlank() }
    EllavioCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Day pill: navy when the day has sessions, soft surface otherwise.
            Box(Modifier.width(46.dp).clip(RoundedCornerShape(12.dp))
                .background(if (d.rest || sessions.isEmpty()) ellavioSurfaceAlt else ellavioNavy)
                .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                Text(d.day, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                // The day shows as rest if it is flagged rest or if no non-blank entries remain.
                // The rest flag wins even when sessions are listed.
                if (d.rest || sessions.isEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EllavioIcon("rest", size = 20.dp); Spacer(Modifier.size(8.dp))
                        Text("Rest", color = ellavioTextDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // One icon and pill per AM/PM session.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        sessions.forEach { s ->
                            val (label, color) = typePill(s)
                            // On a long-run day, only "run" entries (any case) get the long icon,
                            // and their pill still reads "Run". For example, "Run" becomes glyph
                            // "long", and typeGlyph returns "long".
                            val glyph = if (d.longRun && s.equals("run", true)) "long" else s
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // typeGlyph falls back to the run icon for types it doesn't know,
                                // while typePill keeps the name. For example, "yoga" shows the run
                                // icon beside a dim "Yoga" pill.
                                EllavioIcon(typeGlyph(glyph), size = 18.dp); Spacer(Modifier.size(6.dp))
                                Box(Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(color.copy(alpha = 0.18f))
                                    .padding(horizontal = 12.dp, vertical = 6.dp)) {
                                    Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                    // Shown for any non-rest day flagged longRun, even if none of its entries is
                    // "run".
                    if (d.longRun) Text("Long run day", color = ellavioTextMute, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/*
 * Shows the signed-in user's race goal. On first composition it fetches pace zones once using the
 * session token, then renders either a placeholder card or a goal card, two stat tiles and one
 * card per pace zone. The `goal` state starts null, and the `loaded` flag separates "still
 * fetching" from "nothing to show". The fetched `PaceZones` value is the only data source. Every
 * tile is drawn by the private `Stat` helper.
 */
package com.ellavio.aisri.ui.screens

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
import com.ellavio.aisri.data.api.PaceZones
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute

import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
fun RaceGoalScreen(onBack: () -> Unit) {
    // Stays null if there is no token or the request throws, so every failure path lands in the
    // placeholder branch.
    var goal by remember { mutableStateOf<PaceZones?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on `Unit`, so it runs once per entry into composition; a later change to
    // `Session.token` does not refetch while the screen is shown.
    LaunchedEffect(Unit) {
        // `runCatching` swallows any error from the call, and `loaded` is set on the next line
        // either way, so a failed request shows "No race goal set yet." instead of loading
        // forever.
        Session.token?.let { t -> runCatching { goal = ApiClient.paceZones(t) } }
        loaded = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Race goal", onBack)
        // `weight(1f)` gives the scrolling column the height left below the top bar, so only the
        // content scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The local copy lets the compiler smart-cast the delegated `goal` property to
            // non-null in the else branch.
            val g = goal
            if (g == null || !g.hasGoal) {
                EllavioCard(Modifier.fillMaxWidth()) {
                    // Before the fetch finishes this reads "Loading…". Afterwards, both a null
                    // result and one with `hasGoal` false show the no-goal text.
                    Text(if (loaded) "No race goal set yet." else "Loading…", color = ellavioTextMute, fontSize = 14.sp)
                }
            } else {
                // Days left until the target date; null when the date is missing or unparsable
                val days = g.targetDate?.let { runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it)) }.getOrNull() }
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        EllavioIcon("trophy", size = 34.dp)
                        Spacer(Modifier.size(8.dp))
                        SectionLabel("Goal race", color = ellavioCyan)
                        Spacer(Modifier.size(6.dp))
                        // Only the first character is upper-cased, e.g. "marathon" becomes
                        // "Marathon"; a null type falls back to "Race".
                        Text(g.raceType?.replaceFirstChar { it.uppercase() } ?: "Race", color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("Target ${g.targetTime ?: "—"}", color = ellavioCyan, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // A past date gives a negative count, so it is handled like a missing
                        // count. In that case, or when parsing failed, the else branch shows only
                        // the raw date string, and nothing when the date is null.
                        if (days != null && days >= 0) {
                            Spacer(Modifier.size(6.dp))
                            Text("$days days to go · ${g.targetDate}", color = ellavioTextMute, fontSize = 13.sp)
                        } else g.targetDate?.let { Text(it, color = ellavioTextMute, fontSize = 13.sp) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Stat("Race pace", g.racePace?.let { "$it/km" } ?: "—", Modifier.weight(1f))
                    // Shows the number of zones as text; "0" is possible, in which case the zone
                    // list below is skipped.
                    Stat("Zones set", g.zones.size.toString(), Modifier.weight(1f))
                }
                // The section header appears only when at least one zone exists.
                if (g.zones.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EllavioIcon("pace", size = 18.dp)
                        Spacer(Modifier.size(6.dp))
                        SectionLabel("Pace zones", color = ellavioCyan)
                    }
                    // One card per zone in list order, with the label on the left and the pace on
                    // the right.
                    g.zones.forEach { z ->
                        EllavioCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) {
                            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                Text(z.label, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text("${z.pace}/km", color = ellavioCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            // Trailing space after the last item, present in both the placeholder and the goal
            // layout.
            Spacer(Modifier.size(8.dp))
        }
    }
}

/**
 * Draws the value large above a small label. The caller's `weight(1f)` modifiers split the row
 * evenly between tiles.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    EllavioCard(modifier) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = ellavioText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(label, color = ellavioTextMute, fontSize = 12.sp)
        }
    }
}

/*
 * Loads one athlete's paces from the server and lays them out as a VDOT card, pace zone cards, a
 * list of race equivalents and pace tables. The fetch runs once when the screen enters
 * composition. It takes the session token and the athlete id from CoachAthleteSel, and the header
 * name comes from there too. A missing token or id, or any exception from
 * ApiClient.coachAthletePaces, leaves paces null, so the screen shows the "no paces" message
 * instead of an error. The loaded flag tells "still fetching" apart from "nothing came back".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CoachPaces
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.PaceTableCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim

/** The selected athlete's ([CoachAthleteSel]) VDOT, pace zones, race equivalents and pace table. */
@Composable
fun CoachAthletePacesScreen(onBack: () -> Unit) {
    var paces by remember { mutableStateOf<CoachPaces?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once per entry into composition; changing CoachAthleteSel
    // while the screen is shown does not fetch again.
    LaunchedEffect(Unit) {
        val token = Session.token
        val id = CoachAthleteSel.id
        // runCatching turns any thrown exception into null, which then looks the same as an
        // athlete with no paces.
        if (token != null && id != null) paces = runCatching { ApiClient.coachAthletePaces(token, id) }.getOrNull()
        // Set even when the token or id is missing, so those cases end on the empty-state text
        // rather than "Loading…".
        loaded = true
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title = "${CoachAthleteSel.name ?: "Athlete"} · Paces", onBack = onBack)
        // Copied to a local val so the null check below can smart-cast it; a delegated state
        // property cannot be smart-cast.
        val p = paces
        if (p == null) {
            Text(if (loaded) "No paces yet — they come from a time trial or race result." else "Loading…",
                color = ellavioTextDim, modifier = Modifier.padding(18.dp))
            // Leaves the outer Column early, so none of the pace content below is composed while p
            // is null.
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionLabel("VDOT")
                    // One decimal in the default locale, e.g. 52.36 shows as "52.4"; a null VDOT
                    // shows a dash.
                    Text(p.vdot?.let { "%.1f".format(it) } ?: "—", color = ellavioCyan, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The header is drawn only when there are zones to go under it; the same holds for the
            // equivalents header below.
            if (p.zones.isNotEmpty()) SectionLabel("Pace zones")
            p.zones.forEach { z ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Row {
                        // weight(1f) takes all the width left over, which pushes the pace to the
                        // right edge of the row.
                        Column(Modifier.weight(1f)) {
                            Text(z.label, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(z.desc, color = ellavioTextDim, fontSize = 12.sp)
                        }
                        Text(z.pace, color = ellavioCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            if (p.equivalents.isNotEmpty()) SectionLabel("Race equivalents")
            p.equivalents.forEach { e ->
                Row(Modifier.fillMaxWidth()) {
                    Text(e.label, color = ellavioText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(e.time, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Pace tables have no section header; each entry becomes its own PaceTableCard.
            p.paceTable.forEach { PaceTableCard(it) }
        }
    }
}

/*
 * Shows the coach's athletes, either as a roster of athlete cards or as a flat list of every flag.
 * Both screens sit on CoachAthletesList. That wrapper fetches ApiClient.coachAthletes, shows
 * loading, error-with-retry or the body, and hands the list to a body lambda. flagColor maps a
 * flag level string to a text colour, and the alert rows and athlete cards both use it. Tapping an
 * athlete in the roster writes its id and name into CoachAthleteSel before navigating, and the
 * next screen reads them from there.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CoachAthlete
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Ink for a coach flag level: high in red, medium in orange, anything else muted. */
internal fun flagColor(level: String): Color = when (level.lowercase()) {
    "high", "red" -> ellavioRedText
    "medium", "med", "moderate", "amber" -> ellavioOrangeText
    else -> ellavioTextDim
}

/** The coach's athletes, loaded once per retry; null while loading or after a failed load. */
@Composable
private fun CoachAthletesList(title: String, onBack: () -> Unit, body: @Composable (List<CoachAthlete>) -> Unit) {
    // athletes, loaded and retry together drive the three display states below; retry exists only
    // to re-key the effect.
    var athletes by remember { mutableStateOf<List<CoachAthlete>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    // Re-runs whenever retry changes, and LoadError increments retry.
    LaunchedEffect(retry) {
        val token = Session.token ?: return@LaunchedEffect
        // Both values are reset before each fetch, so a retry shows "Loading…" instead of the
        // previous error.
        loaded = false
        athletes = null
        // On failure athletes stays null while loaded becomes true, which selects the error
        // branch.
        runCatching { athletes = ApiClient.coachAthletes(token) }
        loaded = true
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title, onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val list = athletes
            // The order matters: null and not loaded means loading, null and loaded means failed,
            // and any list, empty included, goes to the body.
            when {
                list == null && !loaded -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                list == null -> LoadError({ retry++ }, "Couldn't load your athletes.")
                else -> body(list)
            }
            // Bottom gap after the last item in the scroll.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Every flag of every athlete, one card each, with the athlete's name. */
@Composable
fun AlertsList(title: String, onBack: () -> Unit) {
    CoachAthletesList(title, onBack) { athletes ->
        val flagged = athletes.flatMap { a -> a.flags.map { a.name to it } }
        // With no flags the message shows and the forEach below draws nothing.
        if (flagged.isEmpty()) Text("No open alerts.", color = ellavioTextMute, fontSize = 14.sp)
        flagged.forEach { (name, flag) ->
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The level is shown in upper case, and flagColor lowercases it, so "High"
                        // and "HIGH" both come out red.
                        Text(flag.level.uppercase(), color = flagColor(flag.level), fontSize = 11.sp,
                            fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(name, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(flag.msg, color = ellavioTextDim, fontSize = 13.sp)
                }
            }
        }
    }
}

/** The coach's roster; tapping an athlete selects them (CoachAthleteSel) and opens them. */
@Composable
fun AthleteRoster(title: String, onBack: () -> Unit, onOpenAthlete: () -> Unit) {
    CoachAthletesList(title, onBack) { athletes ->
        if (athletes.isEmpty()) Text("No athletes yet — invite one to get started.", color = ellavioTextMute, fontSize = 14.sp)
        athletes.forEach { a ->
            CoachAthleteCard(a) {
                // The selection must be written before onOpenAthlete, since the opened screens
                // read CoachAthleteSel rather than taking arguments.
                CoachAthleteSel.id = a.userId; CoachAthleteSel.name = a.name
                onOpenAthlete()
            }
        }
    }
}

/** One athlete: name, this week's numbers and the first flag, if any; [onLongClick] takes a long press. */
@Composable
fun CoachAthleteCard(athlete: CoachAthlete, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // With a null onLongClick, combinedClickable gives a long press no action of its own.
    EllavioCard(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(athlete.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // The readiness score is shown only when the server sends one.
                athlete.readinessScore?.let {
                    Text("Readiness $it", color = ellavioTextDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(4.dp))
            // E.g. "24.5 km · 3 sessions · last run 2 days ago".
            Text(
                listOfNotNull(
                    "%.1f km".format(athlete.weeklyKm),
                    "${athlete.sessionsThisWeek} sessions",
                    athlete.lastRunDaysAgo?.let { "last run $it days ago" },
                ).joinToString(" · "),
                color = ellavioTextMute, fontSize = 12.sp,
            )
            // Only the first flag appears on the card; AlertsList shows all of them.
            athlete.flags.firstOrNull()?.let { f ->
                Spacer(Modifier.height(6.dp))
                Text(f.msg, color = flagColor(f.level), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/*
 * Shows a coach's inbox: headline counts and unhandled messages, then the athletes flagged as
 * needing attention. A keyed effect fetches the summary and the athlete list with the session
 * token and stores them in remembered state. The layout reads that state to choose between
 * loading, error and content. Bumping the retry counter from the error view relaunches the effect.
 * Tapping an athlete writes its id and name into CoachAthleteSel before calling onOpenAthlete,
 * which takes no arguments.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import com.ellavio.aisri.data.api.CoachSummary
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Coach inbox — cockpit summary + needs-attention athletes. */
@Composable
fun CoachInboxScreen(onBack: () -> Unit, onOpenAthlete: () -> Unit) {
    var summary by remember { mutableStateOf<CoachSummary?>(null) }
    var athletes by remember { mutableStateOf<List<CoachAthlete>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Only the error view's retry increments this, and each change restarts the keyed effect
    // below.
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        // Without a token the effect returns before setting loaded, so the screen stays on
        // "Loading…".
        val token = Session.token ?: return@LaunchedEffect
        loaded = false
        // Clearing athletes brings back the loading text during a retry. Summary is not cleared,
        // so an earlier summary stays on screen if the new fetch fails.
        athletes = null
        // Each fetch is caught separately, so a failed summary does not stop the athlete list from
        // loading, and a failed call leaves its state unchanged.
        runCatching { summary = ApiClient.coachSummary(token) }
        runCatching { athletes = ApiClient.coachAthletes(token) }
        // This is set once both calls finish, whether they succeed or fail; if athletes is still
        // null, the error branch is chosen.
        loaded = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Coach inbox", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            summary?.let { s ->
                // Headline cells — equal height.
                Row(
                    Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // IntrinsicSize.Min on the row plus fillMaxHeight here stretch every cell to
                    // the tallest one's height, and weight(1f) gives each a third of the width.
                    Cell("${s.needsAttention}", "Need attention", ellavioRed, Modifier.weight(1f).fillMaxHeight())
                    Cell("${s.openAlerts}", "Open alerts", ellavioOrange, Modifier.weight(1f).fillMaxHeight())
                    Cell("${s.pendingApprovals}", "Approvals", ellavioText, Modifier.weight(1f).fillMaxHeight())
                }
                if (s.inbox.isNotEmpty()) {
                    // For entries email→3 and chat→1 this reads "Unhandled messages — Email 3 ·
                    // Chat 1", with only each key's first letter uppercased.
                    Text(
                        "Unhandled messages — " + s.inbox.entries.joinToString(" · ") {
                            "${it.key.replaceFirstChar { c -> c.uppercase() }} ${it.value}"
                        },
                        color = ellavioTextMute, fontSize = 13.sp,
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon("readiness", size = 16.dp)
                Spacer(Modifier.width(6.dp))
                SectionLabel("Needs attention", color = ellavioCyan)
            }

            when {
                athletes == null && !loaded -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                athletes == null -> LoadError(
                    { retry++ }, "Couldn't load your inbox.",
                )
                else -> {
                    // This branch is reached only with a non-null list, and athletes without the
                    // needsAttention flag are filtered out here.
                    val needing = athletes!!.filter { it.needsAttention }
                    if (needing.isEmpty()) {
                        Text("Everyone's on track.", color = ellavioTextMute, fontSize = 14.sp)
                    } else {
                        // The tapped athlete is selected (CoachAthleteSel), as the roster does.
                        needing.forEach { a ->
                            CoachAthleteCard(a) { CoachAthleteSel.id = a.userId; CoachAthleteSel.name = a.name; onOpenAthlete() }
                        }
                    }
                }
            }
            // This leaves space below the last card at the end of the scroll.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one headline figure, with the value large and bold in the given color and the label small
 * and muted beneath it.
 */
@Composable
private fun Cell(value: String, label: String, color: Color, modifier: Modifier) {
    EllavioCard(modifier) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(label, color = ellavioTextMute, fontSize = 11.sp)
        }
    }
}

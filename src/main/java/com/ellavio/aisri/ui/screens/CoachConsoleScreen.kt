/*
 * Shows the message thread for one coach persona: it fetches every coach note with the session
 * token, keeps only those whose persona matches the screen's persona, and draws them as chat
 * bubbles. A LaunchedEffect keyed on a retry counter does the fetch, and the error view reruns it
 * by bumping that counter. Together, notes and loaded pick one of four views: loading, error,
 * thread or empty.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CoachNote
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

// Thread of a single coach persona.

@Composable
fun CoachConsoleScreen(onBack: () -> Unit, persona: String) {
    // Strip a leading "Coach " prefix; notes are matched on the lowercase name.
    val personaKey = persona.substringAfter("Coach ", persona).trim().lowercase()

    // Coach notes for this persona. Load failure shows a retry control.
    var notes by remember { mutableStateOf<List<CoachNote>?>(null) }
    // Tells a failed fetch apart from one still running: after a failure notes stays null but
    // loaded becomes true.
    var loaded by remember { mutableStateOf(false) }
    // Key of the LaunchedEffect; each increment cancels any running fetch and starts a new one.
    var retry by remember { mutableStateOf(0) }
    LaunchedEffect(retry) {
        // Without a session token nothing is fetched and the state is left unchanged.
        val token = Session.token ?: return@LaunchedEffect
        // Clearing both values first makes a retry show the loading text again instead of the
        // previous error.
        loaded = false; notes = null
        // Any exception from the call is swallowed here, so notes stays null and the error branch
        // is chosen.
        runCatching {
            notes = ApiClient.coachNotes(token)
        }
        // Set on both success and failure so the view can leave the loading state.
        loaded = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(persona, onBack)

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The persona key comes from the text after the first "Coach ", or the whole name if
            // there is none. For example, "Coach Nova" becomes "nova" and matches notes tagged
            // "Nova" or "NOVA". Filtering repeats on every recomposition.
            val personaNotes = notes?.filter {
                it.persona.equals(personaKey, ignoreCase = true)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon("aisri", size = 16.dp)
                Spacer(Modifier.width(6.dp))
                SectionLabel(persona, color = ellavioCyan)
            }

            when {
                // Branch order matters: null and not loaded means in flight, null and loaded means
                // failed, and a loaded list with no matches falls through to the empty text.
                notes == null && !loaded ->
                    Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                notes == null ->
                    LoadError({ retry++ }, "Couldn't load notes.")
                // Backend has data → that persona's notes from the API.
                !personaNotes.isNullOrEmpty() -> {
                    // Notes are drawn in the order the API returned them, each with an avatar
                    // circle beside a bubble.
                    personaNotes.forEach { n ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(ellavioSurfaceAlt),
                                contentAlignment = Alignment.Center
                            ) { EllavioIcon("aisri", size = 22.dp) }
                            Spacer(Modifier.width(8.dp))
                            // The bubble's width is capped at 280dp so long messages wrap instead
                            // of filling the row.
                            Box(
                                Modifier
                                    .widthIn(max = 280.dp)
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(ellavioSurface)
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Column {
                                    Text(n.message, color = ellavioTextDim, fontSize = 14.sp)
                                    // Keeps at most the first ten characters of createdAt, which
                                    // for an ISO-8601 timestamp is just the date part. Shorter
                                    // strings are shown whole.
                                    Text(
                                        n.createdAt.take(10),
                                        color = ellavioTextMute,
                                        fontSize = 10.sp,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                }
                            }
                        }
                    }
                }
                else ->
                    Text(
                        "No messages from $persona yet.",
                        color = ellavioTextMute, fontSize = 14.sp
                    )
            }
            // Leaves a gap after the last item at the bottom of the scrolling column.
            Spacer(Modifier.height(8.dp))
        }
    }
}

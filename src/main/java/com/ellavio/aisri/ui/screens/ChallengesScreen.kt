/*
 * Lists the challenges and lets the athlete join one from its card or open it through onOpen. A
 * LaunchedEffect loads the list once, and again each time retry is bumped; items is null until the
 * first success. joiningId marks the single join in flight, and challengesJoin runs that join in
 * the screen's coroutine scope and receives items and joiningId. ChallengeHeader and fmtValue are
 * also used by ChallengeDetailScreen.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Challenge
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioTrack
import kotlinx.coroutines.launch

/** The open challenges; each can be joined here or opened for its leaderboard. */
@Composable
fun ChallengesScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // null means nothing has loaded yet, which is different from an empty list.
    val items = remember { mutableStateOf<List<Challenge>?>(null) }
    val joiningId = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(false) }
    val retry = remember { mutableStateOf(0) }
    LaunchedEffect(retry.value) {
        val t = Session.token ?: return@LaunchedEffect
        // A failed reload raises the flag but leaves any earlier list in place.
        runCatching { ApiClient.challenges(t) }.onSuccess { items.value = it; failed.value = false }.onFailure { failed.value = true }
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Challenges", onBack)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The error row appears only when no list was ever loaded.
            if (failed.value && items.value == null) item { LoadError(onRetry = { retry.value++ }) }
            // Rows are keyed by challenge id so they keep their identity when the list is
            // replaced.
            items(items.value.orEmpty(), key = { it.id }) { c ->
                EllavioCard(Modifier.fillMaxWidth().clickable { onOpen(c.id) }) {
                    Column {
                        ChallengeHeader(c)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${c.participantCount} joined" + (c.endDate?.let { " · ends $it" } ?: ""),
                                color = ellavioTextMute, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            // Join is offered only on challenges that have not been joined.
                            if (!c.joined) TextButton(
                                onClick = {
                                    Session.token?.let { t ->
                                        joiningId.value = c.id
                                        scope.launch { challengesJoin(t, c, items, joiningId) }
                                    }
                                },
                                enabled = joiningId.value == null,
                            ) { Text(if (joiningId.value == c.id) "Joining…" else "Join", color = ellavioBlue, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
}

/** Badge, title, description and — once joined — the progress bar of one challenge. */
@Composable
internal fun ChallengeHeader(c: Challenge) {
    // Falls back to a medal emoji when there is no badge.
    Text("${c.badgeEmoji ?: "🏅"} ${c.title}", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text(c.description, color = ellavioTextDim, fontSize = 13.sp)
    // The progress bar and figures appear only after joining.
    if (c.joined) {
        Spacer(Modifier.height(8.dp))
        // The bar shows the share of the target reached: 12.5 of 50 gives 0.25, and 60 of 50 is
        // clamped to 1.
        LinearProgressIndicator(progress = { (c.myProgress / c.targetValue).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(), color = if (c.myCompleted) ellavioGreen else ellavioBlue, trackColor = ellavioTrack)
        Row {
            Text("${fmtValue(c.myProgress)} / ${fmtValue(c.targetValue)} ${c.unit}", color = ellavioText, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // trim removes the trailing space when badgeLabel is null, leaving just "Completed".
            if (c.myCompleted) Text("Completed ${c.badgeLabel ?: ""}".trim(), color = ellavioGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Whole values are shown without decimals and other values with one: 10.0 gives "10" and 12.34
 * gives "12.3".
 */
internal fun fmtValue(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else "%.1f".format(v)

/*
 * Loads one challenge by id and shows its header card, a Join button while it is not yet joined,
 * and the leaderboard. A LaunchedEffect keyed on id and reloadKey fetches the detail. Bumping
 * reloadKey from the retry button runs the fetch again, and the key is also passed to
 * ChallengeDetailJoinClick together with the joining flag. detail keeps the last good response,
 * and failed is raised only when there is nothing to show. ChallengeHeader and fmtValue come from
 * ChallengesScreen.
 */
package com.ellavio.aisri.ui.screens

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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.ChallengeDetail
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** One challenge: its description, my progress, the leaderboard and a Join button. */
@Composable
fun ChallengeDetailScreen(id: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<ChallengeDetail?>(null) }
    var failed by remember { mutableStateOf(false) }
    // While true, the Join button is disabled and reads "Joining…".
    val joining = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableStateOf(0) }
    LaunchedEffect(id, reloadKey.value) {
        val t = Session.token ?: return@LaunchedEffect
        // A null id cannot be fetched, so the screen goes straight to the error message.
        if (id == null) { failed = true; return@LaunchedEffect }
        // If a reload fails after an earlier success, the old detail stays on screen with no
        // error.
        runCatching { ApiClient.challengeDetail(t, id) }.onSuccess { detail = it; failed = false }.onFailure { failed = detail == null }
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(detail?.challenge?.title ?: "Challenge", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The error stays in view on its own, because the next line stops the column while
            // detail is null.
            if (failed) LoadError(onRetry = { reloadKey.value++ }, message = "Couldn't load this challenge.")
            // Nothing below this line is drawn until a detail has loaded.
            val d = detail ?: return@Column
            val c = d.challenge
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    ChallengeHeader(c)
                    Spacer(Modifier.height(6.dp))
                    // The region and end-date parts are left out when they are null, leaving for
                    // example "12 joined · global".
                    Text("${c.participantCount} joined · ${c.scope}" + (c.region?.let { " · $it" } ?: "") + (c.endDate?.let { " · ends $it" } ?: ""),
                        color = ellavioTextMute, fontSize = 12.sp)
                    // The button is shown only to athletes who have not joined.
                    if (!c.joined) {
                        Spacer(Modifier.height(10.dp))
                        Button(onClick = ChallengeDetailJoinClick(scope, joining, c, reloadKey), enabled = !joining.value,
                            colors = ButtonDefaults.buttonColors(containerColor = ellavioBlue)) {
                            Text(if (joining.value) "Joining…" else "Join challenge")
                        }
                    }
                }
            }
            SectionLabel("Leaderboard" + (d.leaderboardBasis?.let { " · $it" } ?: ""), color = ellavioCyan)
            // An empty leaderboard shows this message, and the loop below then adds no rows.
            if (d.leaderboard.isEmpty()) Text("No one on the board yet.", color = ellavioTextMute, fontSize = 13.sp)
            d.leaderboard.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // The rank column has a fixed 28 dp width so the names line up.
                    Text("${r.rank}", color = ellavioTextMute, fontSize = 14.sp, modifier = Modifier.width(28.dp))
                    Text(if (r.isMe) "${r.name} (you)" else r.name, color = if (r.isMe) ellavioBlue else ellavioText, fontSize = 14.sp,
                        fontWeight = if (r.isMe) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                    // The value is written through fmtValue with the challenge's unit and a tick
                    // once completed, for example 42.5 and "km" give "42.5 km ✓".
                    Text("${fmtValue(r.progressValue)} ${c.unit}" + if (r.completed) " ✓" else "",
                        color = if (r.completed) ellavioGreen else ellavioText, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

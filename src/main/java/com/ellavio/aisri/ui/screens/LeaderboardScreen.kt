/*
 * Shows a leaderboard fetched from ApiClient.leaderboard for a chosen period and metric, with the
 * period and metric held as local Compose state. Changing either restarts a LaunchedEffect keyed
 * on both, which reads Session.token, requests the board and stores the result in data, toggling
 * loading around the call. The body then picks between a loading line, an empty message or the
 * ranked rows built by LeaderRow. Pill draws each selectable tab and reports taps back through its
 * callback, which writes the state that triggers the next fetch.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import kotlin.coroutines.cancellation.CancellationException

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.LeaderEntry
import com.ellavio.aisri.data.api.Leaderboard
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioNavy
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.pillarMobility
import com.ellavio.aisri.ui.theme.ellavioBg

/** Period keys with their tab labels. */
private val periods = listOf(
    "weekly" to "Week",
    "monthly" to "Month",
    "yearly" to "Year",
    "lifetime" to "All-time",
)

/** Leaderboard — ranking switchable by period (week / month / year /
 *  all-time) and metric (distance / discipline). The signed-in athlete's own
 *  row is pinned below the list when it isn't already in it. */
@Composable
fun LeaderboardScreen(onBack: () -> Unit) {
    // Holds the period key from periods; it starts as "weekly" so the first fetch asks for the
    // week.
    var period by remember { mutableStateOf("weekly") }
    var sort by remember { mutableStateOf("distance") }   // "distance" | "discipline"
    var data by remember { mutableStateOf<Leaderboard?>(null) }
    // Starts true so the first frame shows the loading text instead of the empty-period message
    // before any request has run.
    var loading by remember { mutableStateOf(true) }

    // Re-fetch whenever the period tab or the metric changes.
    LaunchedEffect(period, sort) {
        loading = true
        val token = Session.token
        // Without a token no request is made and data is left as it was, so a previously fetched
        // board stays on screen.
        if (token == null) {
            loading = false
            return@LaunchedEffect
        }
        // Any failure other than cancellation becomes null, which replaces earlier data and shows the empty-period message
        // rather than an error.
        data = runCatching { ApiClient.leaderboard(token, period, sort) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        loading = false
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Leaderboard", onBack = onBack)

        // Period selector.
        Column(Modifier.padding(horizontal = 18.dp)) {
            // Scrolls sideways so the four period pills still fit on narrow screens.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selecting a pill only writes period; the LaunchedEffect keyed on it does the
                // re-fetch.
                periods.forEach { (key, label) ->
                    Pill(label, period == key) { period = key }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Metric toggle.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Pill("Distance", sort == "distance") { sort = "distance" }
                Pill("Discipline", sort == "discipline") { sort = "discipline" }
            }
            Spacer(Modifier.height(8.dp))
        }

        // weight(1f) gives this column the height left below the selectors, so only the list
        // scrolls and the tabs stay put.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val lb = data
            when {
                // Loading shows only when nothing is held yet; while switching tabs the old board
                // stays visible until the new result replaces it.
                loading && lb == null ->
                    Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                // A null result from a failed request lands here too, so errors look the same as
                // an empty period.
                lb == null || lb.entries.isEmpty() ->
                    Text("No leaderboard for this period yet.", color = ellavioTextMute, fontSize = 14.sp)
                else -> {
                    // Rendered as, for example, "This week · 42 athletes", using the period label
                    // sent back with the board.
                    Text(
                        "${lb.periodLabel} · ${lb.totalAthletes} athletes",
                        color = ellavioTextMute, fontSize = 13.sp,
                    )
                    // The current sort is passed down so each row shows the matching headline
                    // number.
                    lb.entries.forEach { LeaderRow(it, sort) }
                    // Pin the athlete's own row when it isn't among the listed entries.
                    val myRank = lb.myRank?.takeIf { lb.entries.none { entry -> entry.isMe } }
                    // myRank is null either when the server sent none or when the athlete already
                    // appears in entries, so the pinned row never duplicates a listed one.
                    if (myRank != null) {
                        Spacer(Modifier.height(4.dp))
                        Text("Your rank", color = ellavioTextMute, fontSize = 11.sp)
                        LeaderRow(myRank, sort)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun LeaderRow(e: LeaderEntry, sort: String) {
    // Ranks 1 to 3 get a medal emoji; any other rank shows as text such as "#12".
    val medal = when (e.rank) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "#${e.rank}" }
    EllavioCard(
        Modifier.fillMaxWidth(),
        background = if (e.isMe) ellavioNavy else ellavioSurfaceAlt,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Rank slot.
            Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                // Ranks of 3 or less use the larger 20sp size to fit the emoji; the rest use 14sp.
                Text(medal, color = ellavioText, fontSize = if (e.rank <= 3) 20.sp else 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.size(10.dp))
            // Avatar initial.
            val initial = e.name.firstOrNull()?.toString()?.uppercase() ?: "?"
            // RoundedCornerShape(50) is 50 percent corners, which turns the square 36dp box into a
            // circle; the initial inside falls back to "?" when the name is empty.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(50)).background(ellavioBlue),
                contentAlignment = Alignment.Center,
            ) { Text(initial, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.size(10.dp))
            // Name + activity count + discipline band (when present).
            Column(Modifier.weight(1f)) {
                // The suffix marks the signed-in athlete's row, which also gets the navy card
                // background.
                Text(
                    e.name + if (e.isMe) "  (you)" else "",
                    color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                // With a band this reads "12 activities · X"; with a null band it is just "12
                // activities".
                Text(
                    "${e.activities} activities" + (e.disciplineBand?.let { " · $it" } ?: ""),
                    color = ellavioTextMute, fontSize = 12.sp,
                )
            }
            // Headline number — discipline score or distance km.
            Column(horizontalAlignment = Alignment.End) {
                // Falls back to kilometres when sorting by discipline but the entry has no score,
                // so every row still shows a number.
                if (sort == "discipline" && e.disciplineScore != null) {
                    Text("${e.disciplineScore}", color = pillarMobility, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("score", color = ellavioTextMute, fontSize = 10.sp)
                } else {
                    // Formats with one decimal in the default locale, so 12.345 becomes "12.3".
                    Text("%.1f".format(e.totalKm), color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("km", color = ellavioTextMute, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
private fun Pill(label: String, on: Boolean, onClick: () -> Unit) {
    // The on flag drives the fill, border and text colour together; clickable sits before padding
    // so the whole padded pill responds to taps, clipped to the rounded shape.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (on) ellavioBlue else ellavioSurfaceAlt)
            .border(1.dp, if (on) ellavioBlue else ellavioOutline, RoundedCornerShape(50))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (on) Color.White else ellavioTextDim, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

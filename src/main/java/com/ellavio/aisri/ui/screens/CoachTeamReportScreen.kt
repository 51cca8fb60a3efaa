/*
 * Shows a coach's team as a scrolling list of per-athlete cards, fetched once from the API using
 * the session token. The screen holds the fetched rows with loaded and failed flags, and together
 * these choose between the card list, a loading line, an error line and an empty-squad line. Each
 * row is drawn by AthleteCardRow, which takes its load colour and symbol from acwrColor and
 * acwrMark and lays out three figures through Stat. Tapping a card passes that athlete's id and
 * name to onOpenAthlete.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.ellavio.aisri.data.api.TeamCardRow
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

import java.util.Locale

/**
 * Per-athlete cards — the team "report card": TAEI, load (ACWR),
 * consistency and accuracy, with risk alerts counted at the top.
 */
@Composable
fun CoachTeamReportScreen(onBack: () -> Unit, onOpenAthlete: (athleteId: String, name: String) -> Unit) {
    // Null means no rows have arrived yet, which is different from an empty list; the when block
    // below depends on that difference.
    var rows by remember { mutableStateOf<List<TeamCardRow>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // The Unit key means the fetch starts once, when the screen enters composition, and does not
    // run again on recomposition.
    LaunchedEffect(Unit) {
        // Without a token the effect ends here with loaded still false, so the loading text stays
        // on screen.
        val token = Session.token ?: return@LaunchedEffect
        // The lambda also writes rows, so any list handed to it shows at once; the returned list
        // then replaces it. runCatching catches any failure, leaving rows as it was and marking the load failed.
        runCatching { rows = ApiClient.coachReportCards(token) { rows = it } }.onFailure { failed = true }
        // This runs after success or failure; a failed fetch with no rows shows the error text.
        loaded = true
    }

    Box(Modifier.fillMaxSize().ellavioBg()) {
        Column(Modifier.fillMaxSize()) {
            DetailTopBar("Team report card", onBack)

            // weight(1f) gives this column the height left below the top bar, so only the content
            // scrolls and the bar stays fixed.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("TAEI · load · consistency · accuracy — riskiest first.", color = ellavioTextDim, fontSize = 12.5.sp)

                // rows is a delegated state property and cannot be smart-cast, so it is copied
                // into a local val that the null checks can narrow.
                val list = rows
                when {
                    list != null && list.isNotEmpty() -> {
                        // Only rows with a non-null alert are counted; the banner is hidden when
                        // the count is zero.
                        val alerts = list.count { it.alert != null }
                        if (alerts > 0) {
                            EllavioCard(Modifier.fillMaxWidth()) {
                                // The two conditionals move the plural suffix between the noun and
                                // the verb: 1 gives "1 athlete needs attention" and 3 gives "3
                                // athletes need attention".
                                Text("⚠ $alerts athlete${if (alerts != 1) "s" else ""} need${if (alerts != 1) "" else "s"} attention", color = ellavioOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        list.forEach { r -> AthleteCardRow(r) { onOpenAthlete(r.athleteId, r.name) } }
                    }
                    // An empty list, and a null list once loading is done without failure, reach
                    // the else branch.
                    list == null && !loaded -> Text("Reading the squad…", color = ellavioTextMute, fontSize = 13.sp)
                    // Because the first branch is checked first, rows that arrived through the
                    // callback before a failure still show instead of this message.
                    list == null && failed -> Text("Couldn't load the squad — please try again later.", color = ellavioTextMute, fontSize = 13.sp)
                    else -> Text("No athletes yet — invite athletes to your group.", color = ellavioTextMute, fontSize = 13.sp)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/** ACWR band colour. */
private fun acwrColor(v: Double?): Color = when {
    // A missing ratio is shown in neutral grey.
    v == null -> Color(0xFF9AA3AF)
    // The bands are tested from the top down, so the first match wins: 1.6 is red, 1.4 is orange,
    // and exactly 1.3 or 1.5 falls through to green because the comparisons are strict; 0.79 is
    // blue and 0.8 is green.
    v > 1.5 -> ellavioRed
    v > 1.3 -> ellavioOrange
    v < 0.8 -> ellavioBlue
    else -> ellavioGreen
}

/**
 * These symbols use the same thresholds as acwrColor, so a band can be read without relying on
 * colour.
 */
private fun acwrMark(v: Double?): String = when {
    v == null -> "·"
    v > 1.5 -> "■"
    v > 1.3 -> "▲"
    v < 0.8 -> "○"
    else -> "●"
}

@Composable
private fun AthleteCardRow(r: TeamCardRow, onClick: () -> Unit) {
    // The clickable modifier covers the whole card, so a tap anywhere on it opens the athlete.
    EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onClick), padding = PaddingValues(14.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 50 percent corner radius on a 38dp square draws a circle for the initial.
                Box(Modifier.size(38.dp).clip(RoundedCornerShape(50)).background(ellavioSurfaceAlt), contentAlignment = Alignment.Center) {
                    // An empty name shows '?'; Locale.ROOT keeps the upper-casing independent of
                    // the device language.
                    Text((r.name.firstOrNull() ?: '?').toString().uppercase(Locale.ROOT), color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Text(r.name, color = ellavioText, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                    // A null weekKm shows "0 km", and 12.345 shows "12.3 km", with the decimal
                    // separator taken from the default locale; a null runsThisWeek leaves out the
                    // runs part.
                    Text("${r.weekKm?.let { "%.1f km".format(it) } ?: "0 km"}${r.runsThisWeek?.let { " · $it runs" } ?: ""} this week", color = ellavioTextMute, fontSize = 11.5.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${r.engine ?: "—"}", color = ellavioCyan, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text("TAEI", color = ellavioTextMute, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // For example, an acwr of 1.42 shows "▲ 1.42" in orange.
                Stat("${acwrMark(r.acwr)} ${r.acwr?.let { "%.2f".format(it) } ?: "—"}", "load", acwrColor(r.acwr))
                // A null percentage counts as 100, so it keeps the normal colour; 65 turns orange
                // and 70 does not.
                Stat(r.consistencyPct?.let { "$it%" } ?: "—", "consistency", if ((r.consistencyPct ?: 100) < 70) ellavioOrange else ellavioText)
                Stat(r.accuracyPct?.let { "$it%" } ?: "—", "accuracy", ellavioText)
            }

            // The alert banner appears only when alert is non-null, on a 12 percent orange tint
            // behind the alert text.
            r.alert?.let {
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(ellavioOrange.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 7.dp)) {
                    Text(it, color = ellavioOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws a value above a small muted label, centred, so the three figures line up across the row.
 */
@Composable
private fun Stat(value: String, label: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ellavioTextMute, fontSize = 9.5.sp)
    }
}

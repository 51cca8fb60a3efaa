/*
 * Loads the latest run's debrief and shows it as a run card with distance and form score, then
 * lists of positives and issues, the coach's message and a button to the pace check. One
 * LaunchedEffect keyed on a retry counter fetches ApiClient.debriefLatest, and the loaded and
 * failed flags become a Phase that picks the body. A successful response of null is a valid result
 * that shows the "no recent run" card. Only a thrown exception gives the error state. DebriefList
 * draws the two bullet lists with matching bullet and title colours.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.DebriefSummary
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Post-run debrief of the latest run: form score, what went well, what to work on, the coach's note. */
@Composable
fun DebriefScreen(onBack: () -> Unit, onOpenPaceCheck: () -> Unit) {
    val debrief = remember { mutableStateOf<DebriefSummary?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val retry = remember { mutableStateOf(0) }
    // Runs again after each retry; null from the server means there is no recent run.
    LaunchedEffect(retry.value) {
        val tok = Session.token ?: return@LaunchedEffect
        // failed is not cleared here; it is handed, with retry, to RetryAction on the error
        // branch.
        loaded.value = false
        // A success stores the result, even null, and marks loaded; a failure leaves debrief as it
        // was.
        runCatching { ApiClient.debriefLatest(tok) }
            .onSuccess { debrief.value = it; loaded.value = true }
            .onFailure { failed.value = true }
    }
    // failed is checked first, so it wins over loaded; e.g. failed true and loaded false gives
    // ERROR.
    val phase = when { failed.value -> Phase.ERROR; loaded.value -> Phase.READY; else -> Phase.LOADING }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Run debrief", onBack)
        // weight(1f) gives the scrolling content the height under the top bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val d = debrief.value
            when (phase) {
                Phase.LOADING -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                Phase.ERROR -> LoadError(RetryAction(failed, retry), "Couldn't load your debrief.", Modifier.fillMaxWidth())
                // READY with a null debrief means the server had no recent run to report.
                Phase.READY -> if (d == null) {
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Text("No recent run to debrief yet. Record or sync a run and come back.", color = ellavioTextMute, fontSize = 14.sp)
                    }
                } else {
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                EllavioIcon("run", size = 20.dp); Spacer(Modifier.size(8.dp))
                                SectionLabel("Latest run", color = ellavioCyan)
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(d.name ?: "Run", color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            // Two decimals in the default locale, e.g. 5.004 shows as "5.00 km";
                            // the line is skipped when the distance is null.
                            d.distanceKm?.let { Text("%.2f km".format(it), color = ellavioTextDim, fontSize = 13.sp) }
                            // The score block is drawn only when there is a form score; the band,
                            // when present, is appended after " · ".
                            d.formScore?.let {
                                Spacer(Modifier.height(8.dp))
                                Row(verticalAlignment = Alignment.Bottom) {
                                    Text("$it", color = ellavioBlue, fontSize = 40.sp, fontWeight = FontWeight.Black)
                                    Spacer(Modifier.size(8.dp))
                                    Text("form score" + (d.formBand?.let { b -> " · $b" } ?: ""), color = ellavioTextMute,
                                        fontSize = 13.sp, modifier = Modifier.padding(bottom = 7.dp))
                                }
                            }
                        }
                    }
                    // Each list card appears only when it has lines, so a debrief with no issues
                    // shows no "To work on" card.
                    if (d.positives.isNotEmpty()) DebriefList("What went well", d.positives, ellavioGreenText)
                    if (d.issues.isNotEmpty()) DebriefList("To work on", d.issues, ellavioOrangeText)
                    // The coach card appears only when the message is non-null.
                    d.coachMessage?.let {
                        EllavioCard(Modifier.fillMaxWidth()) {
                            Column {
                                SectionLabel("Coach Kura", color = ellavioCyan)
                                Spacer(Modifier.height(6.dp))
                                Text(it, color = ellavioTextDim, fontSize = 14.sp)
                            }
                        }
                    }
                    // clip comes before background so the fill has rounded corners, and clickable
                    // comes before padding so the whole padded box takes the tap.
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ellavioBlue)
                        .clickable(onClick = onOpenPaceCheck).padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                        Text("How did the pace feel? →", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}

/**
 * One card: a coloured section title, then one row per line, each with a bullet in that same
 * colour.
 */
@Composable
private fun DebriefList(title: String, lines: List<String>, color: Color) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            SectionLabel(title, color = color)
            Spacer(Modifier.height(6.dp))
            // The bullet and the text are separate Texts in a Row, so a wrapped line stays to the
            // right of the bullet.
            lines.forEach { Row { Text("•  ", color = color, fontSize = 14.sp); Text(it, color = ellavioText, fontSize = 14.sp) } }
        }
    }
}

/*
 * Shows a "how to improve" page for one AISRI pillar, pairing fixed per-pillar copy with the
 * user's live score. The composable fetches the report once, then picks the pillar. It uses the
 * requested key if that key has copy, otherwise the lowest-scoring assessed pillar. It then draws
 * a score card, a meaning card and one card per tip. Until a pillar can be picked, a placeholder
 * card shows either a loading message or a prompt.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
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
import com.ellavio.aisri.data.api.AisriReport
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioTrack
import com.ellavio.aisri.ui.theme.pillarAlignment
import com.ellavio.aisri.ui.theme.pillarBalance
import com.ellavio.aisri.ui.theme.pillarMobility
import com.ellavio.aisri.ui.theme.pillarRom
import com.ellavio.aisri.ui.theme.pillarRunning
import com.ellavio.aisri.ui.theme.pillarStrength

/** "How to improve" — fixed per-pillar copy, enriched with the user's live AISRI score. */
private data class PillarMeta(val name: String, val color: Color, val meaning: String, val tips: List<String>)

/**
 * Keys are the pillar keys the report uses; a report pillar whose key is missing here can never be
 * shown, even when it is the weakest.
 */
private val pillarMeta = mapOf(
    "running" to PillarMeta("Running", pillarRunning, "Your aerobic engine and run-specific fitness.", listOf("Build easy aerobic mileage consistently.", "One tempo + one interval session per week.", "A weekly long run grows durability.")),
    "strength" to PillarMeta("Strength", pillarStrength, "Force production that protects joints and powers your stride.", listOf("2× full-body strength sessions per week.", "Heavy squats, deadlifts, single-leg work.", "Progress the load gradually.")),
    "balance" to PillarMeta("Balance", pillarBalance, "Stability and proprioception that keep you efficient and injury-free.", listOf("Single-leg balance holds daily.", "Wobble-board / BOSU proprioception drills.", "Barefoot strides on grass.")),
    "rom" to PillarMeta("Range of Motion", pillarRom, "How freely hips, ankles and spine move through a stride.", listOf("Ankle dorsiflexion (knee-to-wall) daily.", "90/90 hip rotations after runs.", "World's greatest stretch in your warm-up.")),
    "mobility" to PillarMeta("Mobility", pillarMobility, "Active control through your full range of motion.", listOf("Dynamic mobility flow before runs.", "Hip CARs daily.", "Foam-roll calves and quads.")),
    "alignment" to PillarMeta("Alignment", pillarAlignment, "Left/right symmetry and posture under load.", listOf("Glute-med activation (clams, side leg raises).", "Single-leg strength to fix asymmetry.", "Posture cue: tall spine, hips driving forward.")),
)

/**
 * Takes the pillar key from the caller, which may be null, and calls onBack from the top bar.
 */
@Composable
fun InsightScreen(pillar: String?, onBack: () -> Unit) {
    // Stays null when there is no session token or the request fails, so the screen then relies
    // only on the fixed copy.
    var report by remember { mutableStateOf<AisriReport?>(null) }
    // Tells "still fetching" apart from "fetched but nothing to show" in the placeholder card.
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once while the screen stays in composition; runCatching
    // swallows any failure, and loaded is set afterwards whether or not a token existed or the
    // call succeeded.
    LaunchedEffect(Unit) { Session.token?.let { token -> runCatching { report = ApiClient.aisri(token) } }
        loaded = true }

    // Known pillar key → its fixed copy; otherwise the weakest assessed pillar. Both enriched with live score.
    val resolved = pillarMeta[pillar] ?: report?.pillars?.filter { it.score != null }?.minByOrNull { it.score!! }?.let { pillarMeta[it.key] }
    // Finds the report entry by matching display names rather than keys. For example, a request
    // for "rom" resolves to "Range of Motion" and picks up the report pillar whose key maps to
    // that name.
    val live = report?.pillars?.firstOrNull { it.let { p -> pillarMeta[p.key]?.name == resolved?.name } }
    // toInt drops any fraction, so 72.9 shows as 72; null means either no report yet or that
    // pillar is unscored.
    val score = live?.score?.toInt()

    Column(Modifier.fillMaxSize().ellavioBg()) {
        // The title falls back to a generic heading while no pillar is resolved.
        DetailTopBar(resolved?.name ?: "How to improve", onBack)
        // weight(1f) lets the scroll area take the height left under the top bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (resolved == null) {
                // A known pillar key never reaches this branch, so the prompt only appears when no
                // key was given and the report has no usable scored pillar.
                EllavioCard(Modifier.fillMaxWidth()) { Text(if (loaded) "Tap a pillar on the AISRI screen to see how to improve it." else "Loading…", color = ellavioTextMute, fontSize = 14.sp) }
            } else {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            EllavioIcon("aisri", size = 20.dp); Spacer(Modifier.size(8.dp)); SectionLabel("AISRI pillar", color = ellavioCyan)
                        }
                        Spacer(Modifier.height(8.dp))
                        // With a known key, this card reads "Not assessed yet" until the report
                        // arrives, then switches to the number.
                        if (score != null) {
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text("$score", color = resolved.color, fontSize = 44.sp, fontWeight = FontWeight.Black)
                                Spacer(Modifier.size(8.dp))
                                Text("/ 100 · ${resolved.name}", color = ellavioTextMute, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(ellavioTrack)) {
                                // The fill width is score over 100, so a score of 72 fills 72% of
                                // the track drawn by the outer box.
                                Box(Modifier.fillMaxWidth(score / 100f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(resolved.color))
                            }
                        } else {
                            // Pillar-coloured text stands in for the number when the pillar has no
                            // score.
                            Text("Not assessed yet", color = resolved.color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text("Complete the ${resolved.name} assessment to score this pillar. Here's how to build it in the meantime.", color = ellavioTextMute, fontSize = 13.sp)
                        }
                    }
                }
                // The explanation text comes only from the fixed copy and does not depend on the
                // live report.
                EllavioCard(Modifier.fillMaxWidth()) { Column { SectionLabel("What it means", color = ellavioCyan); Spacer(Modifier.height(6.dp)); Text(resolved.meaning, color = ellavioTextDim, fontSize = 13.sp) } }
                SectionLabel("How to improve it", color = ellavioCyan)
                // Each tip gets its own card with a bullet in the pillar colour, in list order.
                resolved.tips.forEach { t ->
                    EllavioCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) { Row { Text("•  ", color = resolved.color, fontSize = 14.sp); Text(t, color = ellavioText, fontSize = 14.sp) } }
                }
            }
            // Adds bottom breathing room after the last card, in both branches.
            Spacer(Modifier.size(8.dp))
        }
    }
}

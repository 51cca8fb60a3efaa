/*
 * Loads the AISRI report once and turns it into a ranked list of training tips, one per pillar. A
 * fixed table maps each known pillar key to its advice, labels and colours; rank joins the
 * report's pillars with that table, works out how many index points each could add, and sorts the
 * largest gain first. The screen shows a loading or error card until that list has entries, then
 * one TipCard per pillar with its score, advice, difficulty tag and gain.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AisriReport
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.components.Tag
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.pillarAlignment
import com.ellavio.aisri.ui.theme.pillarBalance
import com.ellavio.aisri.ui.theme.pillarMobility
import com.ellavio.aisri.ui.theme.pillarRom
import com.ellavio.aisri.ui.theme.pillarRunning
import com.ellavio.aisri.ui.theme.pillarStrength

/** One actionable tip per AISRI pillar key. */
private fun tips(): Map<String, Tip> = mapOf(
    "running" to Tip("Running", pillarRunning, "Add one steady aerobic run a week", "Easy, conversational pace for 40–60 minutes builds the engine the other sessions rest on.", "Easy", ellavioGreenText, "🏃"),
    "strength" to Tip("Strength", pillarStrength, "Two 20-minute strength sessions a week", "Squats, split squats, single-leg deadlifts and calf raises protect knees and Achilles.", "Moderate", ellavioOrangeText, "💪"),
    "balance" to Tip("Balance", pillarBalance, "Single-leg balance holds every day", "3 × 30 s per leg; close your eyes once it feels steady.", "Easy", ellavioGreenText, "🦩"),
    "rom" to Tip("Range of Motion", pillarRom, "Ankle and hip range work after runs", "Knee-to-wall ankle rocks and 90/90 hip switches, five minutes.", "Easy", ellavioGreenText, "📐"),
    "mobility" to Tip("Mobility", pillarMobility, "A dynamic mobility flow before each run", "Leg swings, hip circles and walking lunges for five minutes.", "Easy", ellavioGreenText, "🤸"),
    "alignment" to Tip("Alignment", pillarAlignment, "Glute-med activation three times a week", "Clams and side-lying leg raises even out left/right differences.", "Moderate", ellavioOrangeText, "📏"),
)

/**
 * Ranks the pillars by how many index points they could add: the missing part of the score
 * weighted by the pillar's share of the index. An unassessed pillar counts its whole weight.
 */
private fun rank(report: AisriReport): List<Quad> {
    // Rebuilt on each call; pillars whose key is not in this table are dropped from the ranking.
    val tips = tips()
    return report.pillars.mapNotNull { p ->
        val tip = tips[p.key] ?: return@mapNotNull null
        // An unassessed pillar counts as a score of 0, so its whole weight becomes the potential
        // gain.
        val score = p.score?.toInt() ?: 0
        // Potential is the missing points scaled by the pillar's weight, e.g. a score of 60 with
        // weight 25 gives (100 − 60) × 25 / 100 = 10.
        Quad(tip, score, p.score != null, (100 - score) * p.weightPct / 100)
    }.sortedByDescending { it.potential }
}

@Composable
fun HowToImproveScreen(onBack: () -> Unit) {
    val report = remember { mutableStateOf<AisriReport?>(null) }
    val loaded = remember { mutableStateOf(false) }
    // Keyed on Unit, so it loads once per visit; any failure is swallowed and loaded still becomes
    // true.
    LaunchedEffect(Unit) {
        Session.token?.let { tok -> runCatching { report.value = ApiClient.aisri(tok) } }
        loaded.value = true
    }
    // Empty until a report arrives, and also empty when none of its pillar keys has a tip.
    val ranked = report.value?.let { rank(it) }.orEmpty()

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("How to improve", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Before loading finishes this shows "Loading…"; afterwards an empty list reads as a
            // load failure, including the no-token case.
            if (ranked.isEmpty()) {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Text(if (loaded.value) "Couldn't load your AISRI pillars." else "Loading…", color = ellavioTextMute, fontSize = 14.sp)
                }
            } else {
                // The index headline is skipped when the report has no index.
                report.value?.index?.let { Text("AISRI $it · biggest gains first", color = ellavioTextMute, fontSize = 13.sp) }
                ranked.forEach { q -> TipCard(q) }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}

@Composable
private fun TipCard(q: Quad) {
    val t = q.tip
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.glyph, fontSize = 20.sp)
                Spacer(Modifier.size(8.dp))
                SectionLabel(t.name, color = t.color)
                Spacer(Modifier.weight(1f))
                // Only assessed pillars show a score; an unassessed one would otherwise read as "0
                // / 100".
                Text(if (q.assessed) "${q.score} / 100" else "Not assessed", color = ellavioTextMute, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(t.action, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(t.detail, color = ellavioTextDim, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tag's background is its difficulty colour at 12% opacity.
                Tag(t.difficulty, t.diffColor, t.diffColor.copy(alpha = 0.12f))
                Spacer(Modifier.size(8.dp))
                Text("up to +${q.potential} index pts", color = ellavioCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

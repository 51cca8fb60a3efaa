/*
 * Fetches the user's AISRI report, turns its pillar entries into display pillars and draws an
 * index screen with a ring, an assess button, one bar per pillar and a summary paragraph. The
 * report goes from ApiClient.aisri into remembered state, then through aisriPillarsList. The
 * result is split into rated pillars (score above zero) and unrated ones, and these two lists
 * drive the button label and the summary text. Three remembered values hold the load state: the
 * report, a failure flag and an attempt counter, and incrementing the counter from the error view
 * runs the fetch again. PillarBar draws each row and passes taps to onOpenInsight with the pillar
 * name lowercased.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import com.ellavio.aisri.data.Pillar
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AisriReport
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.PillarRing
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBlue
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
import com.ellavio.aisri.ui.theme.ellavioBg
import kotlin.math.round

/**
 * The AISRI Index page — a composite of the six training pillars shown as a ring with the
 * overall index, per-pillar progress bars below it, an "assess" prompt and a plain-text
 * explanation underneath.
 */
@Composable
fun AisriIndexScreen(
    onBack: () -> Unit,
    onOpenInsight: (String) -> Unit,
    onAssess: () -> Unit = {},
) {
    // Null until a fetch succeeds, so the index falls back to 0 and the pillar list is empty while
    // loading or after a failure.
    val aisri = remember { mutableStateOf<AisriReport?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Only the LoadError retry increments this, which restarts the LaunchedEffect keyed on it.
    val attempt = remember { mutableStateOf(0) }
    // Keyed on the attempt count, so the fetch runs once each time the screen enters composition
    // and again on each retry, not on recomposition.
    LaunchedEffect(attempt.value) {
        // With no session token the effect returns before touching either flag, so the report
        // stays null and the summary keeps its loading text.
        val tk = Session.token ?: return@LaunchedEffect
        // A failure leaves the report null and marks the load as failed, so the breakdown shows
        // an error that can be tapped to retry.
        failed.value = false
        // The report is assigned only when the call returns, and a throw sets the failure flag
        // instead.
        runCatching { aisri.value = ApiClient.aisri(tk) }.onFailure { failed.value = true }
    }
    val idx = aisri.value?.index ?: 0
    val pillars = aisriPillarsList(aisri.value)
    // A pillar whose score was missing maps to 0 and so lands in the unrated list. For example,
    // scores 72, 0 and 55 give two rated pillars and one unrated pillar.
    val rated = pillars.filter { it.score > 0 }
    val unrated = pillars.filter { it.score <= 0 }

    Column(Modifier.fillMaxSize().ellavioBg().verticalScroll(rememberScrollState())
        .padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(24.dp).clickable(onClick = onBack),
                tint = ellavioText)
            Spacer(Modifier.size(12.dp))
            EllavioIcon("aisri", size = 26.dp)
            Spacer(Modifier.size(8.dp))
            Text("AISRI Index", color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // Ring + status
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(4.dp))
            PillarRing(idx, pillars, Modifier.size(180.dp), stroke = 16.dp)
            Spacer(Modifier.height(8.dp))
            // The first character of the status is uppercased, so "moderate" shows as "Status:
            // Moderate". The fallback line shows when there is no report or its status is null.
            Text(aisri.value?.status?.let { "Status: " + it.replaceFirstChar { c -> c.uppercase() } }
                ?: "Composite of your six training pillars.",
                color = ellavioTextMute, fontSize = 13.sp)
        }

        // Assess CTA
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ellavioBlue)
            .clickable(onClick = onAssess).padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
            // With two unrated pillars this reads "Assess my pillars (2 to go) →". With no pillars
            // at all, unrated is empty and the re-assess label shows.
            Text(if (unrated.isNotEmpty()) "Assess my pillars (${unrated.size} to go) →"
            else "Re-assess my pillars →", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        SectionLabel("Pillar breakdown", color = ellavioCyan)
        Text("Tap a pillar to see how to improve it.", color = ellavioTextMute, fontSize = 12.sp)
        // Lowercasing the display name gives back the report key for every entry in the meta
        // table, for example "ROM" becomes "rom".
        pillars.forEach { p -> PillarBar(p, onClick = { onOpenInsight(p.name.lowercase()) }) }

        EllavioCard(Modifier.fillMaxWidth()) {
            SectionLabel("What's driving it", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            val sb = StringBuilder()
            // Rated Running 65 and Strength 80 give "Strength (80), Running (65) are assessed. ",
            // sorted highest first, with "are" used even for a single pillar.
            if (rated.isNotEmpty()) sb.append(rated.sortedByDescending { it.score }
                .joinToString(", ") { "${it.name} (${it.score})" }).append(" are assessed. ")
            if (unrated.isNotEmpty()) {
                // The verb follows the count, so a single unrated Balance reads "Balance isn't
                // assessed yet — …".
                sb.append(unrated.joinToString(", ") { it.name }).append(
                    if (unrated.size == 1) " isn't" else " aren't"
                ).append(" assessed yet — complete a pillar assessment to complete your index.")
            }
            // The text is blank only when there are no pillars at all, meaning no report or no
            // known keys. A failed load shows an error that can be tapped to retry.
            if (failed.value && sb.isBlank()) LoadError({ attempt.value++ }, "Couldn't load your pillar breakdown.")
            else Text(sb.toString().ifBlank { "Loading your pillar breakdown…" }, color = ellavioTextDim, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** One pillar row: name + score on a top line, a shaded 8dp progress bar below. */
@Composable
private fun PillarBar(p: Pillar, onClick: () -> Unit) {
    // Uses the same above-zero rule as the screen, so a row's "Not assessed" label matches the
    // summary text.
    val rated = p.score > 0
    Column(Modifier.clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(p.name, color = ellavioTextDim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(if (rated) "${p.score}" else "Not assessed", color = if (rated) ellavioText else ellavioTextMute,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(ellavioTrack)) {
            // The fill width is the score as a fraction of 100, so 65 fills 0.65 of the track. An
            // unrated pillar shows only the empty track.
            if (rated) Box(Modifier.fillMaxWidth(p.score / 100f).height(8.dp)
                .clip(RoundedCornerShape(4.dp)).background(p.color))
        }
        Spacer(Modifier.height(10.dp))
    }
}

/** Maps the report's pillars to display pillars; unknown keys are skipped, missing scores count as 0. */
private fun aisriPillarsList(report: AisriReport?): List<Pillar> {
    // Maps each report key to a display name and theme colour. Lookup is exact and case-sensitive,
    // so any other key is dropped by mapNotNull below.
    val meta = mapOf(
        "running" to ("Running" to pillarRunning),
        "strength" to ("Strength" to pillarStrength),
        "balance" to ("Balance" to pillarBalance),
        "rom" to ("ROM" to pillarRom),
        "mobility" to ("Mobility" to pillarMobility),
        "alignment" to ("Alignment" to pillarAlignment),
    )
    // Rows keep the report's order, not this table's. A null report or null pillar list yields an
    // empty list. Scores pass through kotlin.math.round, which rounds halves to even, so 72.5
    // becomes 72 and 73.5 becomes 74.
    return report?.pillars?.mapNotNull { ap ->
        meta[ap.key]?.let { (name, color) ->
            Pillar(name, ap.score?.let { round(it).toInt() } ?: 0, color)
        }
    } ?: emptyList()
}

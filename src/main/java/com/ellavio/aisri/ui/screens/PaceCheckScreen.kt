/*
 * Renders a post-workout check-in where the runner rates the effort as too easy, about right or
 * too hard, and previews how that rating would move their TAEI. On first composition a
 * LaunchedEffect fetches the current value through ApiClient.vdot using the session token. Until
 * that value arrives, and also if there is no token or the call fails, every TAEI readout stays
 * hidden. Two pieces of remembered state drive the layout: choice holds the id of the tapped
 * option and vdot holds the fetched value. The selected option colours its row, reveals an effect
 * card and enables the bottom button, which calls onDone.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/**
 * Session-quality / pace check-in — after a workout, "Was your easy run actually easy?"
 * Shows the current TAEI and how each answer would shift it.
 */
@Composable
fun PaceCheckScreen(workoutType: String = "easy run", onBack: () -> Unit, onDone: () -> Unit) {
    // Null until a row is tapped; each row's click writes its own id, so only the three ids
    // defined in opts can end up here.
    var choice by remember { mutableStateOf<String?>(null) }   // easy | right | hard
    var vdot by remember { mutableStateOf<Double?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition rather than on
    // every recomposition, and it is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) {
        // Without a token the effect ends quietly and vdot stays null.
        val t = Session.token ?: return@LaunchedEffect
        // runCatching swallows any exception from the call, leaving vdot null so the screen
        // renders without TAEI figures.
        runCatching { vdot = ApiClient.vdot(t) }
    }

    // effect of each choice on training paces (qualitative)
    val opts = listOf(
        PaceOption("easy", "Too easy", "I had plenty left in the tank", "You're fitter than your paces — I'll nudge your TAEI up.", ellavioGreen, +1),
        PaceOption("right", "About right", "Controlled and comfortable", "TAEI confirmed — your training paces are on point.", ellavioBlue, 0),
        PaceOption("hard", "Too hard", "I was straining to hold it", "Let's train, not strain — I'll ease your paces back.", ellavioOrange, -1),
    )
    // Resolves the selected option object; null before any tap, which hides the effect card and
    // disables the save button below.
    val chosen = opts.firstOrNull { it.id == choice }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title = "Pace Check", onBack = onBack)
        // weight(1f) gives this scrolling column whatever height the top bar and save button
        // leave, so the button stays pinned at the bottom while the options scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Spacer(Modifier.height(4.dp))
            EllavioCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.Top) {
                    EllavioIcon("run", size = 22.dp)
                    Spacer(Modifier.size(10.dp))
                    Column {
                        Text("Coach Kura", color = ellavioGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("How did your $workoutType feel? I match your effort to your TAEI (ELLAVIO Endurance Index) so your paces stay honest — that's how you get faster without burning out.",
                            color = ellavioText, fontSize = 14.sp)
                        vdot?.let {
                            Spacer(Modifier.height(8.dp))
                            // %.0f rounds to a whole number, so a fetched 48.6 is shown as 49.
                            Text("Current TAEI · ${"%.0f".format(it)}", color = ellavioTextDim, fontSize = 12.sp)
                        }
                    }
                }
            }

            SectionLabel("How did the effort feel?", color = ellavioCyan)
            // Rows are drawn in the fixed order of opts, and sel is recomputed against choice on
            // every recomposition, so tapping another row moves the highlight.
            opts.forEach { o ->
                val sel = o.id == choice
                // A selected row gets a tint of its own colour at 12% alpha and a solid border in
                // that colour; the other rows use the neutral surface and outline.
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (sel) o.color.copy(alpha = 0.12f) else ellavioSurface)
                        .border(1.5.dp, if (sel) o.color else ellavioOutline, RoundedCornerShape(16.dp))
                        .clickable { choice = o.id }
                        .padding(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(12.dp).clip(RoundedCornerShape(50)).background(o.color))
                        Spacer(Modifier.size(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(o.label, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(o.sub, color = ellavioTextDim, fontSize = 12.sp)
                        }
                        if (sel) Text("✓", color = o.color, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    }
                }
            }

            // Appears only after a choice is made; the TAEI preview inside it additionally needs
            // vdot to have loaded.
            chosen?.let { o ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column {
                        SectionLabel("What this does", color = o.color)
                        Spacer(Modifier.height(8.dp))
                        Text(o.effect, color = ellavioText, fontSize = 14.sp)
                        vdot?.let {
                            Spacer(Modifier.height(12.dp))
                            if (o.vdotDelta != 0) {
                                // Adds the option's whole-step delta to the fetched value. For
                                // example, 48.6 with +1 gives 49.6, so the row reads TAEI 49 → 50;
                                // with -1 it gives 47.6, which reads 49 → 48.
                                val newV = it + o.vdotDelta
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("TAEI ${"%.0f".format(it)}", color = ellavioTextDim, fontSize = 15.sp)
                                    Spacer(Modifier.size(10.dp))
                                    Text("→", color = ellavioTextMute, fontSize = 16.sp)
                                    Spacer(Modifier.size(10.dp))
                                    Text("${"%.0f".format(newV)}", color = o.color, fontSize = 18.sp, fontWeight = FontWeight.Black)
                                }
                                Spacer(Modifier.height(4.dp))
                                // A positive delta means a higher index and therefore faster
                                // paces, so the hint shows minus seconds per kilometre; a negative
                                // delta shows plus.
                                Text("Your training paces shift ~${if (o.vdotDelta > 0) "-" else "+"}4–6 s/km.", color = ellavioTextMute, fontSize = 11.sp)
                            } else Text("No change — keep training at your current paces.", color = ellavioTextMute, fontSize = 11.sp)
                        }
                    }
                }
            }
            // Static footnote shown whether or not a choice has been made.
            Text("The more you check in, the sharper ELLAVIO keeps your paces — this feeds your plan and your coach.",
                color = ellavioTextMute, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
        }

        // save
        Box(
            Modifier.fillMaxWidth().padding(18.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (chosen != null) ellavioOrange else ellavioSurface)
                .border(1.dp, if (chosen != null) ellavioOrange else ellavioOutline, RoundedCornerShape(16.dp))
                .clickable(enabled = chosen != null) { onDone() }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label and text colour test the same chosen != null condition as the click guard,
            // so the button looks inactive exactly while it is disabled.
            Text(if (chosen != null) "Save & update my paces" else "Pick one above",
                color = if (chosen != null) Color.White else ellavioTextMute,
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

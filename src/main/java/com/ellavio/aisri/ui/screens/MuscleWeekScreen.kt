/*
 * Loads the signed-in user's prescribed drills and shows how many fall into each focus category as
 * a list of horizontal bars. Three remembered state values drive the screen: the fetched list, a
 * flag set once a fetch attempt ends, and a retry counter that keys the fetch effect. The branch
 * shown after the header is chosen from the list and the flag: loading text, an error with a retry
 * action, an empty message, or the bar card. Each bar's length is its category count divided by
 * the largest count.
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
import com.ellavio.aisri.data.api.Drill
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioTrack
import com.ellavio.aisri.ui.theme.pillarAlignment
import com.ellavio.aisri.ui.theme.pillarBalance
import com.ellavio.aisri.ui.theme.pillarMobility
import com.ellavio.aisri.ui.theme.pillarRom

/**
 * Matching ignores case, so "ROM" and "rom" get the same colour as "range_of_motion"; any unlisted
 * category falls back to ellavioBlue.
 */
private fun catColor(c: String): Color = when (c.lowercase()) {
    "range_of_motion", "rom" -> pillarRom
    "mobility"              -> pillarMobility
    "balance"               -> pillarBalance
    "alignment"             -> pillarAlignment
    "strength"              -> ellavioOrange
    else                    -> ellavioBlue
}

@Composable
fun MuscleWeekScreen(onBack: () -> Unit) {
    // Null covers both "not fetched yet" and "fetch failed"; loaded tells the two apart.
    var drills by remember { mutableStateOf<List<Drill>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Incremented only by the error's retry action, which changes the effect key and restarts the
    // fetch.
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        // Without a session token the effect returns before touching any state, so loaded stays
        // false and the loading text remains.
        val token = Session.token ?: return@LaunchedEffect
        // Resetting both values first makes a retry show the loading text again instead of the
        // previous error.
        loaded = false
        drills = null
        // A thrown error is swallowed here and leaves drills null; loaded is set afterwards in
        // either case, so null with loaded true means the fetch failed.
        runCatching { drills = ApiClient.drills(token) }
        loaded = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Training focus", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon("strength", size = 22.dp)
                Spacer(Modifier.size(8.dp))
                SectionLabel("Drill focus", color = ellavioCyan)
            }
            Text(
                "Where your prescribed drill work is concentrated.",
                color = ellavioTextMute, fontSize = 13.sp
            )

            val list = drills
            when {
                // Branch order matters: the first two cases split null by the loaded flag, and
                // past them list is known to be non-null.
                list == null && !loaded -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                list == null -> LoadError({ retry++ }, "Couldn't load your drills.")
                list.isEmpty() -> Text("No prescribed drills yet.", color = ellavioTextMute, fontSize = 14.sp)
                else -> {
                    // Counts drills per category name exactly as sent. For example, three
                    // "mobility" drills and one "balance" drill give {mobility=3, balance=1}.
                    val byCat = list.groupBy { it.category }.mapValues { it.value.size }
                    // Floored at 1 so the width fraction below never divides by zero.
                    val max = (byCat.values.maxOrNull() ?: 1).coerceAtLeast(1)
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Column {
                            SectionLabel("By focus area", color = ellavioCyan)
                            Spacer(Modifier.height(12.dp))
                            // Largest categories come first; categories with equal counts keep the
                            // order in which they first appeared in the list.
                            for ((key, count) in byCat.entries.sortedByDescending { it.value }) {
                                Column(Modifier.padding(vertical = 5.dp)) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Only the first character is uppercased, so
                                        // "range_of_motion" is shown as "Range_of_motion".
                                        Text(key.replaceFirstChar { it.uppercase() }, color = ellavioTextDim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                        Text("$count drills", color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Spacer(Modifier.height(5.dp))
                                    // The outer box is the full-width track, and the inner box is
                                    // the coloured fill drawn over it.
                                    Box(
                                        Modifier.fillMaxWidth().height(9.dp)
                                            .clip(RoundedCornerShape(5.dp)).background(ellavioTrack)
                                    ) {
                                        // Fill width is count/max of the track: with the counts
                                        // above, mobility fills 3/3 and balance about one third.
                                        Box(
                                            Modifier.fillMaxWidth(count.toFloat() / max).height(9.dp)
                                                .clip(RoundedCornerShape(5.dp)).background(catColor(key))
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // This note appears only when there are drills to chart.
                    Text(
                        "Per-muscle load needs a connected strength log or Garmin power data — not available on this account yet.",
                        color = ellavioTextMute, fontSize = 11.sp
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

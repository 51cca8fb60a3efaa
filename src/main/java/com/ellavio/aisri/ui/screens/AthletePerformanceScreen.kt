/*
 * Shows one coached athlete's weekly performance. On first composition it fetches the coach's
 * athlete list with the session token and keeps the entry whose userId equals CoachAthleteSel.id.
 * It then renders three stat cells, a detail card and any flags. The remembered athlete and loaded
 * states are written by that fetch, and recomposition swaps the placeholder text for the content.
 * The private Cell composable draws each stat card.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.AthleteFlag
import com.ellavio.aisri.data.api.CoachAthlete
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

@Composable
fun AthletePerformanceScreen(onBack: () -> Unit) {
    // athlete stays null both while loading and when nothing matches; loaded is what tells those
    // two cases apart for the placeholder text.
    var athlete by remember { mutableStateOf<CoachAthlete?>(null) }
    var loaded by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val token = Session.token
        // The athlete picked in CoachAthleteSel is shown. Any failure is swallowed by runCatching,
        // and no request is made without a token.
        if (token != null) runCatching { athlete = ApiClient.coachAthletes(token).firstOrNull { it.userId == CoachAthleteSel.id } }
        // Set after the attempt whatever its outcome (success, caught failure, no token or no
        // match), so "Loading…" always gives way to content or the empty message.
        loaded = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        // The title reads "Athlete" until a matching entry has been loaded.
        DetailTopBar(athlete?.name ?: "Athlete", onBack)
        // weight(1f) gives the scrolling column the height left below the top bar.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A local copy of the delegated state lets the null check smart-cast ath for the
            // branch below.
            val ath = athlete
            if (ath == null) {
                Text(
                    if (loaded) "No athletes to show." else "Loading…",
                    color = ellavioTextMute, fontSize = 14.sp,
                )
            } else {
                // Stat cells
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EllavioIcon("pace", size = 18.dp)
                    Spacer(Modifier.width(7.dp))
                    Text(
                        "PERFORMANCE", color = ellavioCyan, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp,
                    )
                }
                // The Min intrinsic height plus fillMaxHeight on each cell makes all three cards
                // as tall as the tallest one, for example when one label wraps to two lines.
                Row(
                    Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One decimal place, e.g. 12.345 becomes "12.3". String.format uses the
                    // default locale, so the decimal separator can differ by device.
                    Cell(
                        icon = "long", value = "%.1f".format(ath.weeklyKm), label = "km this week",
                        color = ellavioText, modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    Cell(
                        icon = "run", value = ath.sessionsThisWeek.toString(), label = "sessions",
                        color = ellavioText, modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    // "%.0f" rounds to a whole number and "%%" is a literal percent sign, e.g. 4.6
                    // becomes "5%". A null value shows an em dash.
                    val dec = ath.decouplingPct?.let { "%.0f%%".format(it) } ?: "—"
                    Cell(
                        icon = "pace", value = dec, label = "decoupling",
                        color = ellavioCyan, modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }

                // Detail card
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column {
                        // Each detail row pins the label to the left and the value to the right
                        // edge, with an em dash for a null field.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("Form band", color = ellavioTextDim, fontSize = 13.sp)
                            Text(ath.formBand ?: "—", color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("Volume trend", color = ellavioTextDim, fontSize = 13.sp)
                            Text(ath.volumeTrend ?: "—", color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("Last run", color = ellavioTextDim, fontSize = 13.sp)
                            // A day count such as 3 reads "3 days ago"; null shows an em dash.
                            Text(
                                ath.lastRunDaysAgo?.let { "$it days ago" } ?: "—",
                                color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // The flags heading and cards are emitted only when the list has at least one
                // entry.
                if (ath.flags.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EllavioIcon("readiness", size = 16.dp)
                        Spacer(Modifier.width(6.dp))
                        SectionLabel("Flags", color = ellavioCyan)
                    }
                    ath.flags.forEach { flag ->
                        EllavioCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 40dp width keeps every flag message starting at the
                                // same x position. The level text is upper-cased for display,
                                // while flagColor gets the level string unchanged.
                                Text(
                                    flag.level.uppercase(),
                                    modifier = Modifier.width(40.dp),
                                    color = flagColor(flag.level),
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                )
                                Text(flag.msg, color = ellavioTextDim, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            // Leaves a gap after the last item at the bottom of the scroll.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one stat card with an icon, a large value and a small muted label, all centered. The
 * caller's modifier carries the weight and height that size the card inside the row.
 */
@Composable
private fun Cell(
    value: String, label: String, icon: String, color: Color, modifier: Modifier,
) {
    EllavioCard(modifier = modifier) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            EllavioIcon(icon, size = 18.dp)
            Spacer(Modifier.height(6.dp))
            Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(label, color = ellavioTextMute, fontSize = 11.sp)
        }
    }
}

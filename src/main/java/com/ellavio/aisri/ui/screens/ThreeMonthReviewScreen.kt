/*
 * Builds a three-month training review screen. One launched effect uses the session token to fetch
 * the profile, activities, a weekly summary, a vdot value and personal bests. It derives fitness,
 * volume and distance figures and a narrative paragraph from them, then stores everything in a
 * single Review state. Each fetch has its own fallback, so one failed call yields null or an empty
 * list instead of stopping the others. The layout reads loading, empty and review to show a
 * loading line, a not-enough-history message or the full set of cards, which are built from
 * GrowthCard, NowCard and MilestoneRow.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.ellavio.aisri.data.engine.TrainingLoad
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.RefBars
import com.ellavio.aisri.ui.components.RefLineChart
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg
import java.time.LocalDate
import kotlin.math.roundToInt

@Composable
fun ThreeMonthReviewScreen(onBack: () -> Unit, onOpenMetric: (String) -> Unit) {
    // Stays null until the effect builds a Review, and the layout treats null the same way as
    // empty.
    var review by remember { mutableStateOf<Review?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Set only when the last 90 entries of the load series hold fewer than 8 points.
    var empty by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // With no token the effect returns before loading is cleared, so the screen keeps showing
        // the loading line.
        val token = Session.token ?: return@LaunchedEffect
        // The outer runCatching catches anything the per-call fallbacks don't, such as an
        // exception from TrainingLoad.compute; review then stays null and the not-enough-history
        // message shows.
        runCatching {
            val profile = runCatching { ApiClient.profile(token) }.getOrNull()
            val acts = runCatching { ApiClient.activities(token, 4) }.getOrDefault(emptyList())
            val summary = runCatching { ApiClient.activitySummary(token) }.getOrNull()
            val vdot = runCatching { ApiClient.vdot(token) }.getOrNull()
            // Bests without a time are dropped here, so the card lists only timed entries.
            val pbs = runCatching { ApiClient.personalBests(token).filter { it.time != null } }.getOrDefault(emptyList())

            // Fitness and form are read from this series, while distance milestones use their own
            // date filter below.
            val loadSeries = TrainingLoad.compute(acts, days = 120, ageYears = profile?.age)
            val recent = loadSeries.takeLast(90)
            // Under 8 points counts as too little history, and return@runCatching skips building
            // the Review entirely.
            if (recent.size < 8) {
                empty = true; return@runCatching
            }

            // Rounds ctl at index i and gives 0 when the index is out of range; n and 0 are always
            // in range here because recent has at least 8 entries.
            fun w(i: Int) = recent.getOrNull(i)?.let { it.ctl.roundToInt() } ?: 0
            val n = recent.lastIndex
            val fitNow = w(n); val fitThen = w(0)
            val fitSeries = recent.map { it.ctl.toFloat() }
            // loadSeries.last() is the same entry as recent's last, so form is read at the same
            // point as fitNow.
            val formNow = loadSeries.last().tsb.roundToInt()

            // Weekly volume over the last 12 weeks.
            val weeks = summary?.weeks?.takeLast(12) ?: emptyList()
            val volSeries = weeks.map { it.km.toFloat() }
            fun avg(l: List<Double>) = if (l.isEmpty()) 0.0 else l.average()
            // Example: 12 weeks gives half = 6, so volThen averages weeks 1–6 and volNow weeks
            // 7–12; with 5 weeks, half = 2 and the middle week is in neither average.
            val half = weeks.size / 2
            // With fewer than 4 weeks the single first and last weeks stand in for the halves, and
            // with no weeks both values are 0.0.
            val volThen = if (weeks.size >= 4) avg(weeks.take(half).map { it.km }) else (weeks.firstOrNull()?.km ?: 0.0)
            val volNow = if (weeks.size >= 4) avg(weeks.takeLast(half).map { it.km }) else (weeks.lastOrNull()?.km ?: 0.0)
            // Taken over the same trailing weeks as the bars, so it can't exceed the tallest bar.
            val biggest = weeks.maxOfOrNull { it.km } ?: 0.0

            // The window is by calendar date from today, independent of how many entries the load
            // series has.
            val cutoff = LocalDate.now().minusDays(90)
            // Only the first 10 characters of startDate are parsed as an ISO date. Unparseable
            // dates and zero-distance activities are excluded, and runs on the cutoff day itself
            // count because of !isBefore.
            val win = acts.filter { a -> a.distanceM > 0 && runCatching { LocalDate.parse(a.startDate.take(10)) }.getOrNull()?.let { !it.isBefore(cutoff) } == true }
            // distanceM is summed in metres, then divided by 1000 for kilometres.
            val totalKm = win.sumOf { it.distanceM } / 1000.0
            val longestKm = (win.maxOfOrNull { it.distanceM } ?: 0.0) / 1000.0

            // Narrative — trend-aware, computed from the numbers above.
            val d = fitNow - fitThen
            val sb = StringBuilder()
            when {
                d > 2 -> sb.append("Your fitness climbed $d points over the last three months — a real, durable aerobic base, not a spike. ")
                d < -2 -> sb.append("Your fitness eased ${-d} points — a recovery or lighter block, which is how the body absorbs the work. ")
                else -> sb.append("Your fitness held steady — consistent, repeatable training. ")
            }
            // Compares the rounded values so the sentence matches the figures shown. Example: 21.4
            // → 21 and 25.6 → 26 give vd = 5, so "grew" is added; from -3 to 3 no volume sentence
            // is added.
            val vd = volNow.roundToInt() - volThen.roundToInt()
            if (vd > 3) sb.append("Weekly volume grew from about ${volThen.roundToInt()} to ${volNow.roundToInt()} km. ")
            else if (vd < -3) sb.append("Weekly volume came down from about ${volThen.roundToInt()} to ${volNow.roundToInt()} km. ")
            sb.append("Across the period you logged ${totalKm.roundToInt()} km over ${win.size} runs")
            // Uses the same 1 km threshold as the Longest run milestone row, so the text and the
            // row agree.
            if (longestKm >= 1.0) sb.append(", your longest a ${"%.1f".format(longestKm)} km effort")
            sb.append(". ")
            // Bands on the rounded tsb: above 5 is fresh, below -15 is fatigued, and -15 through 5
            // inclusive is balance.
            when {
                formNow > 5 -> sb.append("You're fresh right now — a good window to race or push a quality session.")
                formNow < -15 -> sb.append("You're carrying fatigue — protect recovery before the next hard day.")
                else -> sb.append("You're in balance — keep the rhythm going.")
            }

            // Assigning review before loading is cleared means the layout never sees loading false
            // with a finished Review still missing.
            review = Review(
                fitnessNow = fitNow, fitnessThen = fitThen, fitnessSeries = fitSeries,
                volNowWk = volNow.roundToInt(), volThenWk = volThen.roundToInt(), volSeries = volSeries,
                engineNow = vdot?.roundToInt(),
                totalKm = totalKm.roundToInt(), runs = win.size, longestKm = longestKm,
                biggestWeekKm = biggest.roundToInt(), formToday = formNow, pbs = pbs, narrative = sb.toString(),
            )
        }
        // Runs whether the block finished, returned early for too little history, or threw.
        loading = false
    }

    Box(Modifier.fillMaxSize().ellavioBg(), Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            DetailTopBar("3-Month Review", onBack)
            // weight(1f) gives the scrolling column all the height left below the top bar.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Spacer(Modifier.height(2.dp))
                Text("How you trained, and how you grew.", color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("The last 90 days, read the way a coach would.", color = ellavioTextDim, fontSize = 13.sp)

                when {
                    loading -> Text("Reading your last 3 months…", color = ellavioTextMute, fontSize = 13.sp)
                    // Reached after a failed load, an early return, or the short-history case.
                    review == null || empty -> Text("Not enough training history yet — sync a few weeks of runs and check back.", color = ellavioTextMute, fontSize = 13.sp)
                    else -> {
                        // Cannot be null here because the previous branch handles null.
                        val r = review!!

                        // Then → now growth cards, equal height.
                        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            GrowthCard("Fitness", r.fitnessThen, r.fitnessNow, ellavioBlue, Modifier.weight(1f).fillMaxHeight())
                            GrowthCard("Weekly km", r.volThenWk, r.volNowWk, ellavioOrange, Modifier.weight(1f).fillMaxHeight())
                            // Appears only when vdot was fetched; otherwise the two growth cards
                            // split the width between them.
                            r.engineNow?.let { NowCard("TAEI", it, ellavioCyan, Modifier.weight(1f).fillMaxHeight()) }
                        }

                        // Fitness journey — 42-day engine across the window.
                        if (r.fitnessSeries.size >= 2) EllavioCard(Modifier.fillMaxWidth().clickableRow { onOpenMetric("fitness") }) {
                            Column {
                                Text("Fitness journey", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("Your 42-day engine over 90 days", color = ellavioTextMute, fontSize = 11.sp)
                                Spacer(Modifier.height(12.dp))
                                RefLineChart(r.fitnessSeries, ellavioBlue, Modifier.fillMaxWidth().height(150.dp), startLabel = "90 days ago", endLabel = "now")
                            }
                        }

                        // Volume progression — weekly km.
                        if (r.volSeries.any { it > 0f }) EllavioCard(Modifier.fillMaxWidth().clickableRow { onOpenMetric("volume") }) {
                            Column {
                                Text("Volume progression", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("Weekly distance · one bar = one week", color = ellavioTextMute, fontSize = 11.sp)
                                Spacer(Modifier.height(12.dp))
                                RefBars(r.volSeries, Modifier.fillMaxWidth().height(140.dp), ellavioOrange, listOf("12w", "6w", "now"), true)
                            }
                        }

                        // Milestones.
                        EllavioCard(Modifier.fillMaxWidth()) {
                            Column {
                                Text("Milestones", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(10.dp))
                                MilestoneRow("Total distance", "${r.totalKm} km")
                                MilestoneRow("Runs", r.runs.toString())
                                // Below 1 km shows a dash, matching the narrative's threshold.
                                MilestoneRow("Longest run", if (r.longestKm >= 1.0) "%.1f km".format(r.longestKm) else "—")
                                MilestoneRow("Biggest week", "${r.biggestWeekKm} km")
                            }
                        }

                        // Personal bests.
                        if (r.pbs.isNotEmpty()) EllavioCard(Modifier.fillMaxWidth()) {
                            Column {
                                Text("Personal bests", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(10.dp))
                                // Shows at most four entries, in the order the API returned them.
                                r.pbs.take(4).forEach { p -> MilestoneRow(p.label, p.time ?: "—") }
                            }
                        }

                        // Coach's read.
                        EllavioCard(Modifier.fillMaxWidth()) {
                            Column {
                                SectionLabel("Coach's read", color = ellavioCyan)
                                Spacer(Modifier.height(6.dp))
                                Text(r.narrative, color = ellavioTextDim, fontSize = 13.5.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * A thin wrapper over clickable, used by both chart cards.
 */
private fun Modifier.clickableRow(onClick: () -> Unit): Modifier = this.clickable(onClick = onClick)

@Composable
private fun GrowthCard(label: String, then: Int, now: Int, tint: Color, modifier: Modifier) {
    // Example: then 40 and now 46 give "▲ +6" in green; a drop of 3 shows "▼ -3" because d already
    // carries the minus sign; 0 shows "= flat".
    val d = now - then
    EllavioCard(modifier, padding = PaddingValues(14.dp)) {
        Column {
            Text(label.uppercase(), color = ellavioTextMute, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("$now", color = tint, fontSize = 24.sp, fontWeight = FontWeight.Black)
            val arrow = if (d > 0) "▲ +$d" else if (d < 0) "▼ $d" else "= flat"
            Text("$arrow vs 3 mo ago", color = if (d > 0) ellavioGreen else if (d < 0) ellavioOrange else ellavioTextMute, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}
/**
 * Shows a single current value without a comparison, used for the vdot figure, which has no
 * earlier reading.
 */
@Composable
private fun NowCard(label: String, value: Int, tint: Color, modifier: Modifier) {
    EllavioCard(modifier, padding = PaddingValues(14.dp)) {
        Column {
            Text(label.uppercase(), color = ellavioTextMute, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("$value", color = tint, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text("capability now", color = ellavioTextMute, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * SpaceBetween pins the label to the left edge and the value to the right.
 */
@Composable
private fun MilestoneRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = ellavioTextDim, fontSize = 13.sp)
        Text(value, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

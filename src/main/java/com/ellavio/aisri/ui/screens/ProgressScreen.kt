/*
 * Builds the Progress screen with Jetpack Compose as a scrolling column of cards: weekly totals,
 * 12-week distance bars, load and recovery modules, race prediction, monthly time, ground contact,
 * best efforts, endurance index and readiness, and data sources. ProgressScreen keeps one
 * remembered MutableState per value. Once it enters composition and a session token exists, it
 * hands each state to a loader in its own coroutine. Each write recomposes the screen, so cards
 * appear or switch from dashes to numbers as requests finish. Empty or null data hides a card or
 * shows a dash. The detail cards report a route string through onNavigate. Private helpers format
 * deltas, pick band colours and build spoken descriptions.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.Dynamics
import com.ellavio.aisri.data.api.GoalProgress
import com.ellavio.aisri.data.api.LoadPoint
import com.ellavio.aisri.data.api.PersonalBest
import com.ellavio.aisri.data.api.RiskPoint
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.RefBars
import com.ellavio.aisri.ui.components.RingGauge
import com.ellavio.aisri.ui.components.readinessWord
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOrangeLine
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.tooling.preview.Preview
import com.ellavio.aisri.ui.components.AreaChart
import com.ellavio.aisri.ui.theme.EllavioTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontFamily
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt

// Tabular (fixed-width) digits so numbers line up.
private val Tnum = TextStyle(fontFeatureSettings = "tnum")

/**
 * One of the three equal tiles in the THIS WEEK card. The caller's modifier carries the Row
 * weight, and the value is monospace so digits in the three tiles line up.
 */
@Composable
private fun HeroStat(v: String, l: String, modifier: Modifier) {
    // The caller's modifier comes first so the weight applies before clipping. Padding comes after
    // background, so the tinted tile includes the vertical padding.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(ellavioSurfaceAlt).padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(v, color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        Text(l, color = ellavioTextMute, fontSize = 10.sp)
    }
}

/**
 * Summary card: title, large value, optional chip in the accent colour, a muted note, and a 56dp
 * area chart of series drawn in color for both line and fill. The whole card is one tap target
 * that calls onClick.
 */
@Composable
private fun ModuleCard(title: String, value: String, sub: String?, note: String,
                       color: Color, series: List<Float>, accent: Color = ellavioGreen, onClick: () -> Unit) {
    EllavioCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(value, color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                        // A null sub draws nothing. The two leading spaces separate the chip from
                        // the value, and the bottom padding lifts the small text towards the
                        // baseline of the 24sp value.
                        if (sub != null) Text("  $sub", color = accent, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
                    }
                    Text(note, color = ellavioTextMute, fontSize = 10.sp)
                }
                Spacer(Modifier.width(8.dp))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = ellavioTextDim)
            }
            Spacer(Modifier.height(6.dp))
            AreaChart(series, Modifier.fillMaxWidth().height(56.dp).semantics { }, color, color)
        }
    }
}

/** Format a load-trend delta as a signed percent vs the comparison point. */
private fun pctChip(delta: Double): String {
    // Zero counts as positive and gets "+". The negative sign is the Unicode minus, which
    // deltaSemantics also matches. The magnitude is rounded after abs, so -4.6 becomes "−5%" and
    // 2.5 becomes "+3%".
    val sign = if (delta >= 0) "+" else "−"
    return sign + "${abs(delta).roundToInt()}%"
}

/**
 * Three bands: 70 and above is green, 50 to 69 is orange, below 50 is red; for example 69 gives
 * orange. No upper or lower limit is checked.
 */
private fun readyRingColor(v: Int): Color = when {
    v >= 70 -> ellavioGreen; v >= 50 -> ellavioOrange; else -> ellavioRed
}

/**
 * onBack goes to the top bar. onNavigate receives route strings such as "metric/volume"; it
 * defaults to a no-op so the screen can be shown without navigation.
 */
@Composable
fun ProgressScreen(onBack: () -> Unit, onNavigate: (String) -> Unit = {}) {
    // Each value is held in a state that a loader fills; the screen reads them through delegates.
    val vdotS = remember { mutableStateOf<Double?>(null) }; val vdot by vdotS
    val readinessS = remember { mutableStateOf<Int?>(null) }; val readiness by readinessS
    // Only the state object is kept, with no delegate, because this screen hands it to
    // loadRecovery and never reads it.
    val readyLabelS = remember { mutableStateOf<String?>(null) }
    val weekKmS = remember { mutableStateOf<Double?>(null) }; val weekKm by weekKmS
    val weekRunsS = remember { mutableStateOf<Int?>(null) }; val weekRuns by weekRunsS
    // The time values default to 0.0 rather than null, so THIS WEEK shows "0h 0m" instead of a
    // dash before loading finishes.
    val weekMinS = remember { mutableStateOf(0.0) }; val weekMin by weekMinS
    val monthMinS = remember { mutableStateOf(0.0) }; val monthMin by monthMinS
    // While both monthly totals stay at 0.0, the Monthly time card is hidden.
    val lastMonthMinS = remember { mutableStateOf(0.0) }; val lastMonthMin by lastMonthMinS
    // Empty lists are the "no data" state: every card drawn from these lists checks for emptiness
    // or positive values before it appears.
    val monthSparkS = remember { mutableStateOf<List<Float>>(emptyList()) }; val monthSpark by monthSparkS
    val loadSeriesS = remember { mutableStateOf<List<LoadPoint>>(emptyList()) }; val loadSeries by loadSeriesS
    val riskSeriesS = remember { mutableStateOf<List<RiskPoint>>(emptyList()) }; val riskSeries by riskSeriesS
    val weeklyKmS = remember { mutableStateOf<List<Float>>(emptyList()) }; val weeklyKm by weeklyKmS
    val weeklyStrengthS = remember { mutableStateOf<List<Boolean>>(emptyList()) }; val weeklyStrength by weeklyStrengthS  // per week, had strength / cross-training
    val goalS = remember { mutableStateOf<GoalProgress?>(null) }; val goal by goalS
    val pbsS = remember { mutableStateOf<List<PersonalBest>>(emptyList()) }; val pbs by pbsS
    // Defaults to false, so the Strava row reads as not connected until its loader writes true.
    val stravaConnectedS = remember { mutableStateOf(false) }; val stravaConnected by stravaConnectedS
    val acwrValS = remember { mutableStateOf<Double?>(null) }; val acwrVal by acwrValS
    val dynS = remember { mutableStateOf<Dynamics?>(null) }; val dyn by dynS

    // The Unit key makes the block run once when ProgressScreen enters composition, not on every
    // recomposition. Leaving composition cancels this scope together with every child launched in
    // it.
    LaunchedEffect(Unit) {
        // Without a token nothing is launched, so every state keeps its default: dashes, "0h 0m"
        // and hidden cards.
        val token = Session.token ?: return@LaunchedEffect
        // Each loader swallows its own failure, so one failed request leaves only its own value
        // at the default.
        launch { fetchVdot(token, vdotS) }
        launch { loadRecovery(token, readinessS, readyLabelS) }
        launch { loadGoal(token, goalS) }
        // Up to three best efforts; none hides the Best efforts card.
        launch { loadPersonalBests(token, pbsS) }
        // The loaders run concurrently, so their order here sets no order of completion. Each one
        // writes only the states it is given.
        launch { loadStravaConnected(token, stravaConnectedS) }
        launch { loadAcwr(token, acwrValS) }
        launch { loadDynamics(token, dynS) }
        // This week's distance and run count from the weekly distance leaderboard.
        launch { loadWeek(token, weekKmS, weekRunsS) }
        // Load / injury trends from the activities of the last months.
        launch { loadTrainingLoad(token, loadSeriesS, riskSeriesS) }
        // Weekly and monthly volume, the 12-week bars with their strength marks, and the
        // 6-month time trend.
        launch { loadActivities(this, token, monthMinS, lastMonthMinS, weeklyKmS, weeklyStrengthS, monthSparkS, weekMinS) }
    }

    // Only the inner column scrolls, so the top bar stays fixed above it.
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Progress", onBack)
        // weight(1f) gives the scrolling column the height left below the top bar. verticalScroll
        // needs that bounded height to measure.
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With spacedBy(12.dp), this 2dp spacer puts a 14dp gap above the first card.
            Spacer(Modifier.height(2.dp))

            // ── THIS WEEK ─────────────────────────────────────────────
            EllavioCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    Text("THIS WEEK", color = ellavioCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth()) {
                        // String.format uses the default locale, so the decimal separator follows
                        // the device; 12.345 km shows as "12.3". Null shows an em dash.
                        HeroStat(weekKm?.let { String.format("%.1f", it) } ?: "—", "km", modifier = Modifier.weight(1f))
                        HeroStat("${weekRuns ?: "—"}", "sessions", modifier = Modifier.weight(1f))
                        // Splits minutes into hours and remainder, truncating both. For example
                        // 135.7 minutes gives 135.7 / 60 = 2.26, so "2h", and 135.7 % 60 = 15.7,
                        // so "15m".
                        HeroStat("${(weekMin / 60).toInt()}h ${(weekMin % 60).toInt()}m", "time", modifier = Modifier.weight(1f))
                    }
                }
            }

            // DISTANCE VOLUME — past 12 weeks, one bar per week.
            if (weeklyKm.any { it > 0f }) {
                // The card appears only when at least one week has positive distance. A tap opens
                // "metric/volume", and the click label names the destination for screen readers.
                EllavioCard(modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "open volume details") { onNavigate("metric/volume") }) {
                    Column {
                        Text("Volume", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("Weekly distance · 12 weeks · one bar = one week", color = ellavioTextMute, fontSize = 11.sp)
                        Spacer(Modifier.height(10.dp))
                        RefBars(weeklyKm,
                            Modifier.fillMaxWidth().height(150.dp).semantics {
                                // Screen readers hear every week's distance truncated to whole km,
                                // oldest first, for example "0 km, 14 km, 22 km…".
                                contentDescription = "Weekly distance, last 12 weeks: " +
                                    weeklyKm.joinToString(", ") { "${it.toInt()} km" }
                            },
                            ellavioOrange,
                            listOf("12w", "9w", "6w", "3w", "now"),
                            true,
                            weeklyKm.map { if (it > 0f) "${it.toInt()}" else "" },
                            weeklyStrength,
                            ellavioCyan)
                        // The legend for the cyan strength marks shows only when at least one week
                        // is marked.
                        if (weeklyStrength.any { it }) {
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // RoundedCornerShape(50) is a 50 percent corner, which turns the
                                // 8dp box into a circle.
                                Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(ellavioCyan))
                                Spacer(Modifier.width(6.dp))
                                Text("week included strength / cross-training", color = ellavioTextMute, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }

            // ── LOAD & RECOVERY MODULES ───────────────────────────────
            if (loadSeries.isNotEmpty()) {
                // The latest load point feeds the Fitness, Fatigue, Freshness and Training stress
                // values.
                val cur = loadSeries.last()
                // size - 8 selects the point seven entries before the last. With 30 points it is
                // index 22. With fewer than 8 points the index is negative, getOrNull returns
                // null, and Fitness gets no chip.
                val prev = loadSeries.getOrNull(loadSeries.size - 8)   // ~7 days back
                // The chip is pctChip of the ctl difference: a current ctl of 48.2 against 45.0
                // gives pctChip(3.2), which is "+3%". The sparkline covers the last 30 points.
                ModuleCard("Fitness", String.format("%.0f", cur.ctl),
                    prev?.let { pctChip(cur.ctl - it.ctl) }, "42-day engine · past 30 days",
                    ellavioBlue, loadSeries.takeLast(30).map { it.ctl.toFloat() }) { onNavigate("metric/fitness") }
                ModuleCard("Fatigue", String.format("%.0f", cur.atl), null, "7-day load · past 30 days",
                    ellavioOrangeLine, loadSeries.takeLast(30).map { it.atl.toFloat() }) { onNavigate("metric/fatigue") }
                val tsb = cur.tsb
                // Only non-negative freshness gets an explicit "+"; negative values carry the sign
                // from the format. The line is green down to -10 inclusive, so -10 is green and
                // -11 is orange.
                ModuleCard("Freshness", (if (tsb >= 0) "+" else "") + String.format("%.0f", tsb), null,
                    "form today · past 30 days", if (tsb >= -10) ellavioGreen else ellavioOrange,
                    loadSeries.takeLast(30).map { it.tsb.toFloat() }) { onNavigate("metric/freshness") }
                // Weekly load: summed session stress per calendar week (weeks start on Monday);
                // points with an unreadable date are left out.
                val weekTss = loadSeries.groupBy { date -> runCatching { LocalDate.parse(date.date.take(10)).with(DayOfWeek.MONDAY) }.getOrNull() }
                    .filterKeys { it != null }
                    .toSortedMap(compareBy { it }).values.map { w -> w.sumOf { it.tss }.toFloat() }
                // Grouping by the Monday of each date's week maps a Sunday back six days to the
                // Monday before it. Null keys from unparsable dates are dropped, and the sorted
                // map puts the latest week last. At least two weeks are needed to compare.
                if (weekTss.size >= 2) {
                    // In this block, cur and prev are the two latest weekly totals, not
                    // LoadPoints.
                    val cur = weekTss.last(); val prev = weekTss[weekTss.size - 2]
                    val arrow = if (cur >= prev) "▲" else "▼"
                    // Growth up to 30 percent counts as steady. With prev = 300, cur = 420 exceeds
                    // 390, which gives "▲ last week 300 · spiking" in orange. With cur = 350 the
                    // cue is "steady" in green. Any drop reads as steady.
                    val cue = arrow + " last week %.0f".format(prev) + if (cur <= prev * 1.3f) " · steady" else " · spiking"
                    ModuleCard("Relative effort", String.format("%.0f", cur), cue, "weekly training stress",
                        ellavioCyan, weekTss.takeLast(8), if (cur <= prev * 1.3f) ellavioGreenText else ellavioOrangeText) { onNavigate("metric/effort") }
                }
                // Impact = today's session load score.
                ModuleCard("Training stress", String.format("%.0f", cur.tss), null, "today's session load",
                    ellavioCyan, loadSeries.takeLast(14).map { it.tss.toFloat() }) { onNavigate("metric/stress") }
                // riskSeries can be empty while loadSeries is not. Then the value is "—", there is
                // no chip, and the null level falls to the green branches.
                val r = riskSeries.lastOrNull()
                ModuleCard("Injury risk", r?.score?.toString() ?: "—", r?.level?.replaceFirstChar { it.uppercase() },
                    "past 14 days", when (r?.level) { "high" -> ellavioRed; "moderate" -> ellavioOrangeLine; else -> ellavioGreen },
                    riskSeries.takeLast(14).map { it.score.toFloat() }, when (r?.level) { "high" -> ellavioRedText; "moderate" -> ellavioOrangeText; else -> ellavioGreenText }) { onNavigate("metric/risk") }
                // WEEK vs 4-WEEK NORMAL — ratio + daily sparkline (green/orange/red band).
                acwrVal?.let { ratio ->
                    val band = when { ratio < 0.8 -> "undertraining"; ratio <= 1.3 -> "balanced"; ratio <= 1.5 -> "caution"; else -> "load spike" }
                    // Both band limits are inclusive: 0.8 and 1.3 are balanced and green, 1.4 is
                    // caution and orange, 1.6 is a load spike in red text, and 0.7 is
                    // undertraining in orange. The chart line is green only inside 0.8..1.3 and
                    // orange otherwise.
                    val col = when { ratio in 0.8..1.3 -> ellavioGreenText; ratio > 1.5 -> ellavioRedText; else -> ellavioOrangeText }
                    // Daily ratio of the 7-day mean load to the 28-day mean load, last 30 days.
                    // With fewer than 35 days of data there is no line.
                    val series = if (loadSeries.size < 35) emptyList() else
                        (27 until loadSeries.size).map {
                            // Each point is treated as one day. For index i, a is the mean tss
                            // over points i-6..i and c over i-27..i; subList excludes its end,
                            // hence the +1. Index 27 is the first with 28 points, so 35 points
                            // yield ratios for indices 27 to 34.
                            val a = loadSeries.subList(it - 6, it + 1).sumOf { p -> p.tss } / 7.0
                            val c = loadSeries.subList(it - 27, it + 1).sumOf { p -> p.tss } / 28.0
                            // A zero 28-point mean gives 1f instead of dividing by zero, so the
                            // line shows a neutral ratio.
                            if (c > 0) (a / c).toFloat() else 1f
                        }.takeLast(30)
                    // The ratio is shown with two decimals, for example 1.18, and a tap opens
                    // "metric/loadbalance".
                    ModuleCard("Load balance", String.format("%.2f", ratio), band, "this week vs 4-week normal",
                        if (ratio in 0.8..1.3) ellavioGreen else ellavioOrangeLine, series, col) { onNavigate("metric/loadbalance") }
                }
            }

            // ── PERFORMANCE ───────────────────────────────────────────
            // RACE PREDICTION — hidden when absent.
            goal?.let { g ->
                if (g.achievableTime != null || g.goalTime != null)
                    // The card shows if either time exists; a missing predicted time becomes a
                    // dash. The note joins the race type (underscores become spaces, first letter
                    // capitalised) with the weeks to race, so a type "ten_k" with 9 weeks gives
                    // "Ten k · 9 weeks out". The series is empty.
                    ModuleCard("Race prediction", g.achievableTime ?: "—",
                        g.goalTime?.let { "goal $it" },
                        listOfNotNull(g.raceType?.replace('_', ' ')?.replaceFirstChar { it.uppercase() },
                            g.weeksToRace?.let { "$it weeks out" }).joinToString(" · "),
                        ellavioBlue, emptyList(), ellavioTextMute) { onNavigate("race_goal") }
            }
            // MONTHLY TIME
            if (monthMin > 0.0 || lastMonthMin > 0.0) {
                // Each total splits into truncated hours and minutes. monthMin 0 with lastMonthMin
                // 90 shows "0h 0m" with the chip "last month 1h 30m".
                ModuleCard("Monthly time", "${(monthMin / 60).toInt()}h ${(monthMin % 60).toInt()}m",
                    "last month ${(lastMonthMin / 60).toInt()}h ${(lastMonthMin % 60).toInt()}m",
                    "this month · 6-month trend", ellavioOrangeLine, monthSpark, ellavioTextMute) { onNavigate("metric/time") }
            }
            // GROUND CONTACT — from running dynamics.
            dyn?.let { d ->
                val gct = d.metrics.firstOrNull { (it.key.contains("gct") || it.label.contains("contact", true)) && !(it.key.contains("balance") || it.label.contains("balance", true)) }
                // Contact time is the first metric whose key contains "gct" (case-sensitive) or
                // whose label contains "contact" (any case), excluding balance metrics so a
                // contact-balance entry is not taken as contact time. bal is the first balance
                // metric.
                val bal = d.metrics.firstOrNull { it.key.contains("balance") || it.label.contains("balance", true) }
                // Without a mean contact time the card is hidden. A missing balance only drops the
                // chip.
                if (gct?.mean != null)
                    // The mean rounds to whole milliseconds (243.6 shows "244 ms"), the balance to
                    // one decimal ("50.3% L/R"). The chart uses the last 20 samples.
                    ModuleCard("Ground contact", gct.mean.let { String.format("%.0f ms", it) },
                        bal?.mean?.let { String.format("%.1f%% L/R", it) }, "avg contact time · last 90 days",
                        ellavioBlue, gct.samples.takeLast(20).map { it.value.toFloat() }, ellavioTextMute) { onNavigate("form_zones") }
            }
            // BEST EFFORTS
            if (pbs.isNotEmpty()) {
                // The card appears only with at least one best effort, and a tap opens "records".
                EllavioCard(modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "open records and trophies") { onNavigate("records") }) {
                    Column {
                        Text("Best efforts", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each effort gets weight 1f, so all tiles share the row width equally
                            // whatever their count.
                            pbs.forEach { b ->
                                Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                    .background(ellavioOrange.copy(alpha = 0.08f)).padding(10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally) {
                                    EllavioIcon("trophy", size = 20.dp)
                                    Text(b.label, color = ellavioTextMute, fontSize = 10.sp)
                                    // A null time shows a dash; Tnum keeps the digits of the tiles
                                    // aligned.
                                    Text(b.time ?: "—", color = ellavioText, fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold, style = Tnum)
                                }
                            }
                        }
                    }
                }
            }

            // ── TAEI + RECOVERY core metrics ──────────────────────────
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The row's IntrinsicSize.Min height is the taller card's content height.
                // fillMaxHeight on both cards then stretches the shorter one so the pair match.
                EllavioCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Column {
                        Text("TAEI", color = ellavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Spacer(Modifier.height(6.dp))
                        // The index is rounded to a whole number, and null shows a dash.
                        Text(vdot?.let { String.format("%.0f", it) } ?: "—",
                            color = ellavioText, fontSize = 40.sp, fontWeight = FontWeight.Black, style = Tnum)
                        Text("ELLAVIO Endurance Index", color = ellavioTextMute, fontSize = 11.sp)
                    }
                }
                EllavioCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("READINESS", color = ellavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Spacer(Modifier.height(8.dp))
                        // Copies the delegated property into a local so the null check smart-casts
                        // rv to Int for RingGauge.
                        val rv = readiness
                        if (rv != null) {
                            RingGauge(value = rv, color = readyRingColor(rv), unit = "READY")
                        } else {
                            Text("—", color = ellavioTextDim, fontSize = 34.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.height(4.dp))
                        // readinessWord receives the nullable value, so a text line is drawn even
                        // before readiness loads.
                        Text(readinessWord(rv), color = ellavioTextDim, fontSize = 11.sp)
                    }
                }
            }

            // DATA SOURCES — Strava connection state + native capture.
            EllavioCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    Text("Data sources", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Where your activities come from", color = ellavioTextMute, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    // While the status is still loading (false), the row reads as not connected.
                    SourceRow("Strava", if (stravaConnected == true) "connected · auto-sync" else "not connected", stravaConnected == true)
                    SourceRow("Watch files (.fit / .gpx / .tcx)", "import any time", true)
                    SourceRow("In-app recorder", "GPS · voice cues", true)
                }
            }
            // Trailing space so the last card does not sit against the bottom edge while
            // scrolling.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** A compact hero stat: big bold value over a small muted label. */
@Composable
private fun PlainHeroStat(value: String, label: String, modifier: Modifier) {
    // A left-aligned variant of HeroStat with no tile background, using tabular digits instead of
    // a monospace font.
    Column(modifier) {
        Text(
            value,
            color = ellavioText,
            fontWeight = FontWeight.Black,
            fontSize = 24.sp,
            style = Tnum,
        )
        Text(label, color = ellavioTextMute, fontSize = 11.sp)
    }
}

/** One source row with a coloured status dot. */
@Composable
private fun SourceRow(name: String, sub: String, on: Boolean) {
    // A 9dp dot, green when on and muted otherwise, beside the source name and its status line.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(9.dp).clip(RoundedCornerShape(50))
                .background(if (on) ellavioGreen else ellavioTextMute),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(name, color = ellavioText, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(sub, color = ellavioTextMute, fontSize = 11.sp)
        }
    }
}

/** "▲ +3 this week" style delta chip used next to change values. */
private fun weekDeltaChip(diff: Double): String {
    // Non-negative diffs get "▲ +", negative ones "▼ " and keep the sign from the format. For
    // example 3.4 gives "▲ +3 this week" and -2.0 gives "▼ -2 this week"; zero reads as "▲ +0".
    val arrow = if (diff >= 0) "▲ +" else "▼ "
    return arrow + "%.0f".format(diff) + " this week"
}

/**
 * Four bands: 75 and above is green, 55 to 74 blue, 40 to 54 orange, below 40 red; for example 60
 * gives blue.
 */
private fun readyRingColorBanded(v: Int): Color = when {
    v >= 75 -> ellavioGreen
    v >= 55 -> ellavioBlue
    v >= 40 -> ellavioOrange
    else -> ellavioRed
}

/**
 * Horizontal card: text column on the left, a 104 by 48dp chart on the right. The delta chip and
 * the whole-card tap are both optional.
 */
@Composable
private fun AreaModuleCard(
    title: String, value: String, delta: String?, sub: String, tint: Color,
    spark: List<Float>, deltaColor: Color = ellavioGreenText,
    // When non-null, turns the whole card into one tap target.
    onClick: (() -> Unit)? = null,
) {
    // Spell out the destination for TalkBack — "open details" doesn't say
    // which details.
    val clickModifier =
        if (onClick != null) {
            // The click label includes the title, for example "open Fitness details", so screen
            // readers name the target.
            Modifier.clickable(
                onClickLabel = "open $title details",
                onClick = { onClick() },
            )
        } else {
            Modifier
        }
    // When there is no onClick, then() appends the empty Modifier, which adds nothing to the
    // chain.
    EllavioCard(modifier = Modifier.fillMaxWidth().then(clickModifier)) {
        Row(
            // heightIn, not a fixed height, so the row can grow past 76dp.
            modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left after the chart and its spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = ellavioText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        value,
                        color = ellavioText,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        style = Tnum,
                    )
                    if (delta != null) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            delta,
                            color = deltaColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            modifier =
                                Modifier
                                    .padding(bottom = 4.dp)
                                    // Describe the delta in words for screen readers.
                                    .semantics { contentDescription = deltaSemantics(delta) },
                        )
                    }
                }
                Text(sub, color = ellavioTextMute, fontSize = 11.sp)
            }
            // The chart needs at least two points to compare first with last. Equal ends count as
            // rising, and [3, 5, 4] reads as rising because 4 ≥ 3, even though the last step
            // falls.
            if (spark.size >= 2) {
                Spacer(modifier = Modifier.width(12.dp))
                // The canvas draws no glyphs, so describe its trend for
                // TalkBack. This is the real direction of the data.
                val trend = if (spark.last() >= spark.first()) "rising" else "falling"
                // tint colours both the line and the fill.
                AreaChart(
                    spark,
                    modifier =
                        Modifier.width(104.dp).height(48.dp).semantics {
                            contentDescription =
                                chartSemantics(title, trend)
                        },
                    lineColor = tint,
                    fillColor = tint,
                )
            }
        }
    }
}

/**
 * Renders ProgressScreen in the theme with a no-op back action. If Session.token is null, the
 * effect launches nothing and the preview shows the default dashes and hidden cards.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFAFAF7)
@Composable
private fun ProgressScreenPreview() {
    EllavioTheme {
        ProgressScreen(onBack = {})
    }
}

/** Spoken form of a chart for TalkBack, e.g. "Fitness chart, rising". */
private fun chartSemantics(title: String, trend: String): String = "$title chart, $trend"

/** Spoken form of a delta chip: arrows and signs read as words, e.g. "+13%" as "up 13%". */
private fun deltaSemantics(delta: String): String =
    delta.replace("▲", "up").replace("▼", "down").replace("+", "up ").replace("−", "down ").trim()

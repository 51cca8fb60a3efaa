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
import com.ellavio.aisri.ui.theme.EllavioBlue
import com.ellavio.aisri.ui.theme.EllavioCyan
import com.ellavio.aisri.ui.theme.EllavioGreen
import com.ellavio.aisri.ui.theme.EllavioGreenText
import com.ellavio.aisri.ui.theme.EllavioOrange
import com.ellavio.aisri.ui.theme.EllavioOrangeLine
import com.ellavio.aisri.ui.theme.EllavioOrangeText
import com.ellavio.aisri.ui.theme.EllavioRed
import com.ellavio.aisri.ui.theme.EllavioRedText
import com.ellavio.aisri.ui.theme.EllavioText
import com.ellavio.aisri.ui.theme.EllavioTextDim
import com.ellavio.aisri.ui.theme.EllavioTextMute
import kotlinx.coroutines.launch
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

// Tabular (fixed-width) digits so numbers line up.
private val Tnum = TextStyle(fontFeatureSettings = "tnum")

@Composable
private fun HeroStat(v: String, l: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Tokens.BgCard).padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(v, color = EllavioText, fontSize = 22.sp, fontWeight = FontWeight.Black, fontFamily = MonoFamily)
        Text(l, color = EllavioTextMute, fontSize = 10.sp)
    }
}

@Composable
private fun ModuleCard(title: String, value: String, sub: String?, note: String,
                       color: Color, series: List<Float>, accent: Color = EllavioGreen, onClick: () -> Unit) {
    EllavioCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = EllavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(value, color = EllavioText, fontSize = 24.sp, fontWeight = FontWeight.Black, fontFamily = MonoFamily)
                        if (sub != null) Text("  $sub", color = accent, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
                    }
                    Text(note, color = EllavioTextMute, fontSize = 10.sp)
                }
                Spacer(Modifier.width(8.dp))
                EllavioIcon("chevron-right", EllavioTextDim, 16.dp)
            }
            Spacer(Modifier.height(6.dp))
            Sparkline(values = series, color = color, modifier = Modifier.fillMaxWidth().height(56.dp).semantics { })
        }
    }
}

/** Format a load-trend delta as a signed percent vs the comparison point. */
private fun pctChip(delta: Double): String {
    // Negative values use the Unicode minus sign. 12.6 gives "+13%", 0 gives "+0%", and -0.4 gives
    // "−0%" because the sign is taken before rounding.
    val sign = if (delta >= 0) "+" else "−"
    return sign + "${abs(delta).roundToInt()}%"
}

/**
 * Bounds are inclusive: 70 and above is green, 50 to 69 is orange, and below 50 is red.
 */
private fun readyRingColor(v: Int): Color = when {
    v >= 70 -> EllavioGreen; v >= 50 -> EllavioOrange; else -> EllavioRed
}

@Composable
fun ProgressScreen(onBack: () -> Unit, onNavigate: (String) -> Unit = {}) {
    var vdot by remember { mutableStateOf<Double?>(null) }
    var readiness by remember { mutableStateOf<Int?>(null) }
    var readyLabel by remember { mutableStateOf("") }
    var weekKm by remember { mutableStateOf<Double?>(null) }
    var weekRuns by remember { mutableStateOf<Int?>(null) }
    var weekMin by remember { mutableStateOf(0.0) }
    var monthMin by remember { mutableStateOf(0.0) }
    var lastMonthMin by remember { mutableStateOf(0.0) }
    var monthSpark by remember { mutableStateOf<List<Float>>(emptyList()) }
    var loadSeries by remember { mutableStateOf<List<LoadPoint>>(emptyList()) }
    var riskSeries by remember { mutableStateOf<List<RiskPoint>>(emptyList()) }
    var weeklyKm by remember { mutableStateOf<List<Float>>(emptyList()) }
    var weeklyStrength by remember { mutableStateOf<List<Boolean>>(emptyList()) }  // per week, had strength / cross-training
    var goal by remember { mutableStateOf<GoalProgress?>(null) }
    var pbs by remember { mutableStateOf<List<PersonalBest>>(emptyList()) }
    var stravaConnected by remember { mutableStateOf<Boolean?>(null) }
    var acwrVal by remember { mutableStateOf<Double?>(null) }
    var dyn by remember { mutableStateOf<Dynamics?>(null) }

    LaunchedEffect(Unit) {
        // Without a session token nothing loads, and every value keeps its initial default.
        val token = Session.token ?: return@LaunchedEffect
        // Each call is wrapped in runCatching, so one failed request leaves only its own value at
        // the default.
        launch { vdot = runCatching { Api.vdot(token).vdot }.getOrNull() }
        launch {
            readiness = null
            // On failure readyLabel stays an empty string.
            runCatching { Api.readiness(token) }.onSuccess { readyLabel = it.label.uppercase() }
        }
        launch { goal = runCatching { Api.goal(token) }.getOrNull() }
        // A failed request gives an empty list, which hides the Best efforts card.
        launch { pbs = runCatching { Api.records(token).personalBests }.getOrNull() ?: emptyList() }
        // A failure maps to false, so null only means the answer has not arrived yet.
        launch { stravaConnected = runCatching { Api.stravaStatus(token).connected }.getOrNull() ?: false }
        launch { runCatching { Api.acwr(token) }.onSuccess { acwrVal = it.acwr } }
        launch { runCatching { Api.dynamics(token) }.onSuccess { dyn = it } }
        launch {
            // Past 7 days ending yesterday; today's run may still be in progress.
            val runs = NativeActivityStore.load()
            // Both ends are inclusive, giving 7 days. On a Thursday the window runs from the
            // previous Thursday through Wednesday.
            val yesterday = LocalDate.now().minusDays(1)
            val weekStart = yesterday.minusDays(6)
            // take(10) expects endedAt to start with an ISO yyyy-MM-dd date. Anything else makes
            // LocalDate.parse throw.
            val wk = runs.filter {
                !LocalDate.parse(it.endedAt.take(10)).isAfter(yesterday) &&
                    !LocalDate.parse(it.endedAt.take(10)).isBefore(weekStart)
            }
            weekKm = wk.sumOf { it.distanceM } / 1000.0
            // Zero runs becomes null so the card shows a dash, while weekKm still shows 0.0.
            weekRuns = wk.size.takeIf { it > 0 }
        }
        launch {
            // Load / injury trends from local runs.
            val runs = NativeActivityStore.load()
            loadSeries = LoadEngine.load(runs)
            riskSeries = LoadEngine.risk(runs)
        }
        launch {
            val runs = NativeActivityStore.load()
            val today = LocalDate.now()
            val yesterday = today.minusDays(1)
            val weekStart = yesterday.minusDays(6)   // past 7 days, ending yesterday
            // If the Strava call fails, the monthly and weekly totals fall back to local runs
            // alone.
            val activities = runCatching { Api.strava(token).activities }.getOrNull() ?: emptyList()
            val merged = LoadEngine.trainingActivities(runs, activities)
            val wk = runs.filter {
                !LocalDate.parse(it.endedAt.take(10)).isAfter(yesterday) &&
                    !LocalDate.parse(it.endedAt.take(10)).isBefore(weekStart)
            }
            // Weekly minutes come from local runs only. Monthly minutes below also include Strava
            // activities.
            weekMin = wk.sumOf { it.durationS } / 60.0
            // Monthly minutes from local runs and Strava activities.
            val monthAgo = yesterday.minusDays(29)                 // past 30 days
            // The previous window is the 30 days immediately before monthAgo, with no overlap and
            // no gap.
            val prevTop = monthAgo.minusDays(1); val prevBot = prevTop.minusDays(29)
            fun mins(a: LocalDate, b: LocalDate) =
                merged.filter { d -> val dd = LocalDate.parse(d.date.take(10)); !dd.isBefore(a) && !dd.isAfter(b) }
                    .sumOf { it.durationS } / 60.0
            monthMin = mins(monthAgo, yesterday)
            lastMonthMin = mins(prevBot, prevTop)
            // Past 12 weeks of weekly distance, and whether each week had strength / cross-training.
            fun wkKm(off: Int): Double {
                // Window off runs from today minus (off + 1) weeks plus one day through today
                // minus off weeks. off = 0 covers today - 6 through today, so it includes today,
                // unlike the week card. off = 11 covers today - 83 through today - 77. The twelve
                // windows lie back to back with no gaps.
                val start = today.minusWeeks(off.toLong() + 1).plusDays(1)
                val end = start.plusDays(6)
                return merged.filter { d ->
                    val dd = LocalDate.parse(d.date.take(10))
                    !dd.isBefore(start) && !dd.isAfter(end)
                }.sumOf { it.distanceM } / 1000.0
            }
            fun hadStrength(off: Int): Boolean {
                val start = today.minusWeeks(off.toLong() + 1).plusDays(1)   // same window as wkKm
                val end = start.plusDays(6)
                // Only local runs can mark strength: a non-"run" source with no distance. Strava
                // activities are not checked here.
                return runs.any { r -> val dd = LocalDate.parse(r.endedAt.take(10)); !dd.isBefore(start) && !dd.isAfter(end) && r.source != "run" && r.distanceM <= 0.0 }
            }
            // Counting 11 down to 0 puts the oldest week first, so the last bar matches the "now"
            // label.
            weeklyKm = (11 downTo 0).map { wkKm(it).toFloat() }
            weeklyStrength = (11 downTo 0).map { hadStrength(it) }
            // Six 30-day windows of training minutes, oldest first.
            monthSpark = (5 downTo 0).map { off ->
                val end = yesterday.minusDays(30L * off)
                mins(end.minusDays(29), end).toFloat()
            }
        }
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Progress", onBack)
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Spacer(Modifier.height(2.dp))

            // ── THIS WEEK ─────────────────────────────────────────────
            EllavioCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    Text("THIS WEEK", color = EllavioCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth()) {
                        HeroStat(weekKm?.let { String.format("%.1f", it) } ?: "—", "km", modifier = Modifier.weight(1f))
                        HeroStat("${weekRuns ?: "—"}", "sessions", modifier = Modifier.weight(1f))
                        // Minutes split into hours and remainder. 135.5 minutes shows as "2h 15m".
                        HeroStat("${(weekMin / 60).toInt()}h ${(weekMin % 60).toInt()}m", "time", modifier = Modifier.weight(1f))
                    }
                }
            }

            // DISTANCE VOLUME — past 12 weeks, one bar per week.
            if (weeklyKm.any { it > 0f }) {
                EllavioCard(modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "open volume details") { onNavigate("metric/volume") }) {
                    Column {
                        Text("Volume", color = EllavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("Weekly distance · 12 weeks · one bar = one week", color = EllavioTextMute, fontSize = 11.sp)
                        Spacer(Modifier.height(10.dp))
                        RefBars(weeklyKm,
                            Modifier.fillMaxWidth().height(150.dp).semantics {
                                contentDescription = "Weekly distance, last 12 weeks: " +
                                    weeklyKm.joinToString(", ") { "${it.toInt()} km" }
                            },
                            EllavioOrange,
                            listOf("12w", "9w", "6w", "3w", "now"),
                            true,
                            weeklyKm.map { if (it > 0f) "${it.toInt()}" else "" },
                            weeklyStrength,
                            EllavioCyan)
                        // The legend appears only when at least one week had strength or
                        // cross-training.
                        if (weeklyStrength.any { it }) {
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(EllavioCyan))
                                Spacer(Modifier.width(6.dp))
                                Text("week included strength / cross-training", color = EllavioTextMute, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }

            // ── LOAD & RECOVERY MODULES ───────────────────────────────
            if (loadSeries.isNotEmpty()) {
                val cur = loadSeries.last()
                // With fewer than 8 points the index is negative and getOrNull gives null, so no
                // chip is shown. With 30 points it reads index 22, seven entries before the last
                // (index 29).
                val prev = loadSeries.getOrNull(loadSeries.size - 8)   // ~7 days back
                ModuleCard("Fitness", String.format("%.0f", cur.ctl),
                    prev?.let { pctChip(cur.ctl - it.ctl) }, "42-day engine · past 30 days",
                    EllavioBlue, loadSeries.takeLast(30).map { it.ctl.toFloat() }) { onNavigate("metric/fitness") }
                ModuleCard("Fatigue", String.format("%.0f", cur.atl), null, "7-day load · past 30 days",
                    EllavioOrangeLine, loadSeries.takeLast(30).map { it.atl.toFloat() }) { onNavigate("metric/fatigue") }
                val tsb = cur.tsb
                // Negative values already carry their own minus, so "+" is added only at zero or
                // above. The color stays green down to -10.
                ModuleCard("Freshness", (if (tsb >= 0) "+" else "") + String.format("%.0f", tsb), null,
                    "form today · past 30 days", if (tsb >= -10) EllavioGreen else EllavioOrange,
                    loadSeries.takeLast(30).map { it.tsb.toFloat() }) { onNavigate("metric/freshness") }
                // Weekly load: summed session stress per calendar week (weeks start on Monday);
                // points with an unreadable date are left out.
                val weekTss = loadSeries.groupBy { date -> runCatching { LocalDate.parse(date.date.take(10)).with(DayOfWeek.MONDAY) }.getOrNull() }
                    .filterKeys { it != null }
                    .toSortedMap(compareBy { it }).values.map { w -> w.sumOf { it.tss }.toFloat() }
                // A comparison needs at least two calendar weeks. The last entry is the latest
                // week because the map is sorted by week start.
                if (weekTss.size >= 2) {
                    // Inside this block cur and prev are weekly stress totals, not LoadPoints.
                    val cur = weekTss.last(); val prev = weekTss[weekTss.size - 2]
                    val arrow = if (cur >= prev) "▲" else "▼"
                    // Up to 30% above last week counts as steady. prev 100 with cur 130 is steady,
                    // and cur 131 is spiking. With prev 0 any positive cur is spiking.
                    val cue = arrow + " last week %.0f".format(prev) + if (cur <= prev * 1.3f) " · steady" else " · spiking"
                    ModuleCard("Relative effort", String.format("%.0f", cur), cue, "weekly training stress",
                        EllavioCyan, weekTss.takeLast(8), if (cur <= prev * 1.3f) EllavioGreenText else EllavioOrangeText) { onNavigate("metric/effort") }
                }
                // Impact = today's session load score.
                ModuleCard("Training stress", String.format("%.0f", cur.tss), null, "today's session load",
                    EllavioCyan, loadSeries.takeLast(14).map { it.tss.toFloat() }) { onNavigate("metric/stress") }
                // riskSeries can be empty while loadSeries is not. Then the score shows a dash and
                // the color is green, as for any level other than "high" or "moderate".
                val r = riskSeries.lastOrNull()
                ModuleCard("Injury risk", r?.score?.toString() ?: "—", r?.level?.replaceFirstChar { it.uppercase() },
                    "past 14 days", when (r?.level) { "high" -> EllavioRed; "moderate" -> EllavioOrangeLine; else -> EllavioGreen },
                    riskSeries.takeLast(14).map { it.score.toFloat() }, when (r?.level) { "high" -> EllavioRedText; "moderate" -> EllavioOrangeText; else -> EllavioGreenText }) { onNavigate("metric/risk") }
                // WEEK vs 4-WEEK NORMAL — ratio + daily sparkline (green/orange/red band).
                acwrVal?.let { ratio ->
                    val band = when { ratio < 0.8 -> "undertraining"; ratio <= 1.3 -> "balanced"; ratio <= 1.5 -> "caution"; else -> "load spike" }
                    // Green for 0.8 to 1.3 inclusive, red above 1.5. Orange covers both below 0.8
                    // and 1.3 to 1.5, so undertraining and caution share a color.
                    val col = when { ratio in 0.8..1.3 -> EllavioGreenText; ratio > 1.5 -> EllavioRedText; else -> EllavioOrangeText }
                    // Daily ratio of the 7-day mean load to the 28-day mean load, last 30 days.
                    // With fewer than 35 days of data there is no line.
                    val series = if (loadSeries.size < 35) emptyList() else
                        (27 until loadSeries.size).map {
                            val a = loadSeries.subList(it - 6, it + 1).sumOf { p -> p.tss } / 7.0
                            val c = loadSeries.subList(it - 27, it + 1).sumOf { p -> p.tss } / 28.0
                            if (c > 0) (a / c).toFloat() else 1f
                        }.takeLast(30)
                    ModuleCard("Load balance", String.format("%.2f", ratio), band, "this week vs 4-week normal",
                        if (ratio in 0.8..1.3) EllavioGreen else EllavioOrangeLine, series, col) { onNavigate("metric/loadbalance") }
                }
            }

            // ── PERFORMANCE ───────────────────────────────────────────
            // RACE PREDICTION — hidden when absent.
            goal?.let { g ->
                if (g.achievableTime != null || g.goalTime != null)
                    // Shown when at least one of the two times exists. Missing parts drop out of
                    // the subtitle, so "half_marathon" with 8 weeks reads "Half marathon · 8 weeks
                    // out".
                    ModuleCard("Race prediction", g.achievableTime ?: "—",
                        g.goalTime?.let { "goal $it" },
                        listOfNotNull(g.raceType?.replace('_', ' ')?.replaceFirstChar { it.uppercase() },
                            g.weeksToRace?.let { "$it weeks out" }).joinToString(" · "),
                        EllavioBlue, emptyList(), EllavioTextMute) { onNavigate("race_goal") }
            }
            // MONTHLY TIME
            if (monthMin > 0.0 || lastMonthMin > 0.0) {
                // Shown when either 30-day window has any time, so a zero current month can still
                // appear beside last month.
                ModuleCard("Monthly time", "${(monthMin / 60).toInt()}h ${(monthMin % 60).toInt()}m",
                    "last month ${(lastMonthMin / 60).toInt()}h ${(lastMonthMin % 60).toInt()}m",
                    "this month · 6-month trend", EllavioOrangeLine, monthSpark, EllavioTextMute) { onNavigate("metric/time") }
            }
            // GROUND CONTACT — from running dynamics.
            dyn?.let { d ->
                val gct = d.metrics.firstOrNull { (it.key.contains("gct") || it.label.contains("contact", true)) && !(it.key.contains("balance") || it.label.contains("balance", true)) }
                // Contact-time matching above skips balance metrics. Otherwise a key holding both
                // "gct" and "balance" could be picked as the contact time.
                val bal = d.metrics.firstOrNull { it.key.contains("balance") || it.label.contains("balance", true) }
                // The card needs a mean. The balance sub-line is optional.
                if (gct?.mean != null)
                    ModuleCard("Ground contact", gct.mean.let { String.format("%.0f ms", it) },
                        bal?.mean?.let { String.format("%.1f%% L/R", it) }, "avg contact time · last 90 days",
                        EllavioBlue, gct.samples.takeLast(20).map { it.value.toFloat() }, EllavioTextMute) { onNavigate("form_zones") }
            }
            // BEST EFFORTS
            if (pbs.isNotEmpty()) {
                EllavioCard(modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "open records and trophies") { onNavigate("records") }) {
                    Column {
                        Text("Best efforts", color = EllavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            pbs.forEach { b ->
                                Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                    .background(EllavioOrange.copy(alpha = 0.08f)).padding(10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally) {
                                    EllavioIcon("trophy", size = 20.dp)
                                    Text(b.label, color = EllavioTextMute, fontSize = 10.sp)
                                    Text(b.time ?: "—", color = EllavioText, fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold, style = Tnum)
                                }
                            }
                        }
                    }
                }
            }

            // ── TAEI + RECOVERY core metrics ──────────────────────────
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // fillMaxHeight inside a row measured at IntrinsicSize.Min makes both cards as
                // tall as the taller one.
                EllavioCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Column {
                        Text("TAEI", color = EllavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(vdot?.let { String.format("%.0f", it) } ?: "—",
                            color = EllavioText, fontSize = 40.sp, fontWeight = FontWeight.Black, style = Tnum)
                        Text("ELLAVIO Endurance Index", color = EllavioTextMute, fontSize = 11.sp)
                    }
                }
                EllavioCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("READINESS", color = EllavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Spacer(Modifier.height(8.dp))
                        // Copying the delegated state into a local val allows the null check to
                        // smart-cast.
                        val rv = readiness
                        if (rv != null) {
                            RingGauge(value = rv, color = readyRingColor(rv), unit = "READY")
                        } else {
                            Text("—", color = EllavioTextDim, fontSize = 34.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(readinessWord(rv), color = EllavioTextDim, fontSize = 11.sp)
                    }
                }
            }

            // DATA SOURCES — Strava connection state + native capture.
            EllavioCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    Text("Data sources", color = EllavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Where your activities come from", color = EllavioTextMute, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    // While the status is still loading (null), the row reads as not connected.
                    SourceRow("Strava", if (stravaConnected == true) "connected · auto-sync" else "not connected", stravaConnected == true)
                    SourceRow("Watch files (.fit / .gpx / .tcx)", "import any time", true)
                    SourceRow("In-app recorder", "GPS · voice cues", true)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

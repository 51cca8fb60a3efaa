/*
 * Shows the detail screen for one training metric. The metric key picks a display spec, and a
 * coroutine loads either the daily training-load history or an activity summary into state
 * holders. buildSeries turns the loaded data and the selected range into chart values, axis labels
 * and the now, average and peak figures. The series is rebuilt whenever the data, range or key
 * changes, so a range chip only re-slices data already held and does not load again. Below the
 * chart come three stat boxes and an explainer, taken from MetricInfo or from a fixed paragraph.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.InfoContent
import com.ellavio.aisri.data.MetricInfo
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivitySummary
import com.ellavio.aisri.data.api.LoadPoint
import com.ellavio.aisri.data.engine.TrainingLoad
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.RefBars
import com.ellavio.aisri.ui.components.RefLineChart
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOrangeLine
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month

import kotlinx.coroutines.launch

/** Tabular figures so numbers don't jitter in width. */
private val Tnum = TextStyle(fontFeatureSettings = "tnum")

/**
 * Maps a metric key to its title, subtitle, tint, bar-or-line flag and unit. Any key not listed
 * here falls to the last branch, so an unknown key still renders as training time in hours.
 */
private fun specFor(key: String): MetricSpec = when (key) {
    "fitness"      -> MetricSpec("Fitness",          "42-day training engine",           ellavioBlue,       false, "")
    "fatigue"      -> MetricSpec("Fatigue",          "7-day training load",              ellavioOrangeLine,       false, "")
    "freshness"    -> MetricSpec("Freshness",        "form — fitness minus fatigue",     ellavioGreen,       false, "")
    "effort"       -> MetricSpec("Relative effort",  "weekly training stress",           ellavioCyan,       true,  "")
    "risk"         -> MetricSpec("Injury risk",      "0–100 · lower is safer",           ellavioOrange,      false, "")
    "stress"       -> MetricSpec("Training stress",  "daily session load",               ellavioCyan,       false, "")
    "loadbalance"  -> MetricSpec("Load balance",     "this week vs your 4-week normal",  ellavioGreen,       false, "")
    "volume"       -> MetricSpec("Volume",           "distance",                         ellavioOrange,      true,  "km")
    else           -> MetricSpec("Training time",    "moving time",                      ellavioBlue,        true,  "h")
}

/** Series for one metric, built from the loaded data + selected range. */
private data class SeriesData(
    val values: List<Float>,
    val labels: List<String>,   // [oldest, newest] for the axis row
    val current: String,
    val avg: String,
    val max: String,
    val dates: List<String> = emptyList(),  // per-point date for the axis
)

/**
 * Builds the series along one of three paths. Effort uses weekly sums of daily load, the load
 * metrics use per-day points, and volume and time use summary buckets. It returns null when the
 * slice is too short to chart, and the screen shows its empty state for that.
 */
private fun buildSeries(
    key: String,
    load: List<LoadPoint>,
    summary: ActivitySummary?,
    range: MRange,
): SeriesData? = when (key) {
    // Effort = weekly training stress, summed from the daily load.
    "effort" -> {
        // Buckets each day by the Monday of its week. Dates that fail to parse get a null key and
        // are dropped, and the sort puts the weeks in chronological order. Each week's value is
        // the sum of its points' tss.
        val weekly = load
            .groupBy { runCatching { LocalDate.parse(it.date.take(10)).with(DayOfWeek.MONDAY) }.getOrNull() }
            .filterKeys { it != null }
            .toSortedMap { a, b -> compareValues(a, b) }
            .map { it.key.toString() to it.value.sumOf { p -> p.tss }.toFloat() }
        // One bar per 7 days of range, with at least 2. A 28-day range gives 4 weeks, and a 7-day
        // range gives 1, which is raised to 2.
        val take = weekly.takeLast((range.days / 7).coerceAtLeast(2))
        // Needs two weeks to chart. The first label turns the week start from YYYY-MM-DD into
        // MM/DD. The average is the mean of the visible weeks only.
        if (take.size < 2) null else SeriesData(
            take.map { it.second },
            listOf(take.first().first.substring(5).replace('-', '/'), "this week"),
            formatValue(key, take.last().second),
            formatValue(key, take.map { it.second }.sum() / take.size),
            formatValue(key, take.maxOf { it.second }),
            take.map { it.first.take(10) },
        )
    }
    "fatigue", "freshness", "fitness", "risk", "stress", "loadbalance" -> {
        // Nothing has loaded yet, or the load failed or came back empty.
        if (load.isEmpty()) null
        else {
            // Risk comes from TrainingLoad.risk and load balance from the rolling ratio. The other
            // keys read one column of each point directly.
            val vals = when (key) {
                "fatigue"     -> load.map { it.date to it.atl.toFloat() }
                "freshness"   -> load.map { it.date to it.tsb.toFloat() }
                "fitness"     -> load.map { it.date to it.ctl.toFloat() }
                "risk"        -> TrainingLoad.risk(load).map { it.date to it.score.toFloat() }
                "stress"      -> load.map { it.date to it.tss.toFloat() }
                "loadbalance" -> loadBalanceSeries(load)
                else          -> emptyList()
            }
            // Slices by point count, so each load point counts as one day. The load-balance list
            // starts 27 points into the history, so its earliest dates are lost.
            val sliced = vals.takeLast(range.days)
            // Two points are the minimum for a line. The start label is the first date as MM/DD,
            // and the end label is always "now".
            if (sliced.size < 2) null else SeriesData(
                sliced.map { it.second },
                listOf(sliced.first().first.take(10).substring(5).replace('-', '/'), "now"),
                formatValue(key, sliced.last().second),
                formatValue(key, sliced.map { it.second }.sum() / sliced.size),
                formatValue(key, sliced.maxOf { it.second }),
                sliced.map { it.first.take(10) },
            )
        }
    }
    else -> {
        // There is no summary until loadMetricSummary stores one.
        if (summary == null) null
        else {
            val src = summary
            // Each range uses a different bucket size: week uses the last 7 days, month the last 5
            // weeks, quarter 13 weeks, half 6 months and year 12 months. Volume is in km. Time is
            // converted from minutes to hours, so 90 min becomes 1.5.
            val sel = when (range) {
                MRange.WEEK    -> src.days.takeLast(7).let {
                    it.map { d -> if (key == "volume") d.km else d.timeMin / 60.0 } to it.map { it.date } }
                MRange.MONTH   -> src.weeks.takeLast(5).let {
                    it.map { w -> if (key == "volume") w.km else w.timeMin / 60.0 } to it.map { it.weekStart } }
                MRange.QUARTER -> src.weeks.takeLast(13).let {
                    it.map { w -> if (key == "volume") w.km else w.timeMin / 60.0 } to it.map { it.weekStart } }
                MRange.HALF    -> src.months.takeLast(6).let {
                    it.map { m -> if (key == "volume") m.km else m.timeMin / 60.0 } to it.map { it.month } }
                MRange.YEAR    -> src.months.takeLast(12).let {
                    it.map { m -> if (key == "volume") m.km else m.timeMin / 60.0 } to it.map { it.month } }
            }
            val vals = sel.first.map { it.toFloat() }
            // A single bucket is enough here, unlike the load paths. The week range ends its
            // labels with "now", while the others name the last bucket.
            if (vals.isEmpty()) null else SeriesData(
                vals,
                if (sel.second.isEmpty()) emptyList()
                else listOf(sel.second.first().fmtTick(), if (range == MRange.WEEK) "now" else sel.second.last().fmtTick()),
                formatValue(key, vals.last()),
                formatValue(key, vals.sum() / vals.size),
                formatValue(key, vals.max()),
                sel.second,
            )
        }
    }
}

/**
 * A load balance is a ratio near 1, so it always keeps two decimals. Values of 100 or more drop
 * decimals, and smaller ones keep one with a trailing ".0" (",0" in a comma locale) removed, so
 * 42.0 shows as "42".
 */
private fun formatValue(key: String, v: Float): String = when {
    // "%.2f" keeps two decimals, so 1.234 shows as "1.23".
    key == "loadbalance" -> "%.2f".format(v)
    // The test uses the raw value, so 99.96 takes the next branch. It formats as "100.0" and then
    // loses ".0", showing "100".
    v >= 100f -> "%.0f".format(v)
    else -> "%.1f".format(v).removeSuffix(".0").removeSuffix(",0")
}

/**
 * Rolling load balance = 7-day avg daily load ÷ 28-day avg daily load.
 */
private fun loadBalanceSeries(load: List<LoadPoint>): List<Pair<String, Float>> {
    // The output has one point per day from the 28th point on. Days whose 28-day load is zero are
    // skipped.
    val out = mutableListOf<Pair<String, Float>>()
    // Index 27 is the first day with a full 28-day window, so fewer than 28 points give an empty
    // list.
    for (i in 27 until load.size) {
        // subList's end is exclusive, so i + 1 includes day i itself. For example, 420 tss over 7
        // days gives an acute value of 60.
        val acute = load.subList(i - 6, i + 1).sumOf { it.tss } / 7.0
        // For example, 1400 tss over 28 days gives a chronic value of 50, so a day with acute 60
        // gets a ratio of 1.2.
        val chronic = load.subList(i - 27, i + 1).sumOf { it.tss } / 28.0
        // A zero chronic load would divide by zero, so that day is left out of the series.
        if (chronic > 0) out.add(load[i].date to (acute / chronic).toFloat())
    }
    return out
}

/** ISO date → "13 Apr" (day + month), month-only when already month-keyed. */
private fun String.fmtTick(): String = runCatching {
    // A string of seven characters or fewer is read as a YYYY-MM month key and shows only the
    // month, such as "Apr". Month names come from the English enum names whatever the locale. If
    // parsing fails, the first 10 characters are shown as they are.
    if (length <= 7) Month.of(split("-")[1].toInt()).name.take(3)
        .lowercase().replaceFirstChar { it.uppercase() }
    else LocalDate.parse(take(10)).let { "${it.dayOfMonth} ${it.month.name.take(3).lowercase().replaceFirstChar { c -> c.uppercase() }}" }
}.getOrElse { take(10) }

/**
 * Top-level screen. It owns the range selection and the loaded data, and onBack is passed on to
 * the top bar.
 */
@Composable
fun MetricDetailScreen(metricKey: String, onBack: () -> Unit) {
    // Rebuilt only when the key changes.
    val spec = remember(metricKey) { specFor(metricKey) }
    // Starts on MONTH. This remember has no key, so the chosen range is kept if metricKey changes
    // while the screen stays composed.
    var range by remember { mutableStateOf(MRange.MONTH) }
    // One year of daily load.
    val loadS = remember { mutableStateOf<List<LoadPoint>>(emptyList()) }; val load by loadS
    val summaryS = remember { mutableStateOf<ActivitySummary?>(null) }; val summary by summaryS
    // Starts true so the placeholder text shows before the first load ends.
    val loadingS = remember { mutableStateOf(true) }; val loading by loadingS

    // Keyed on metricKey. A new key cancels the previous coroutine together with its child
    // launches.
    LaunchedEffect(metricKey) {
        // Without a session token nothing loads. Loading is cleared, so the screen falls through
        // to its empty state.
        val token = Session.token ?: run { loadingS.value = false; return@LaunchedEffect }
        when (metricKey) {
            // These metrics read the daily training-load history.
            "fitness", "fatigue", "freshness", "effort", "risk", "stress", "loadbalance" -> {
                // Runs as a child of the effect's scope, so leaving the screen cancels the
                // request.
                launch { loadMetricDetail(token, loadS, loadingS) }
            }
            else -> launch { loadMetricSummary(token, summaryS, loadingS) }   // volume/duration
        }
    }

    // Keyed on everything buildSeries reads, so a chip tap or an arriving load recomputes the
    // series.
    val series = remember(load, summary, range, metricKey) {
        buildSeries(metricKey, load, summary, range)
    }

    // The top bar stays fixed, and the content below it scrolls.
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(spec.title, onBack)
        // weight(1f) gives the scrolling column all the height left under the top bar.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(2.dp))
            // Range chips
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per MRange entry. Tapping a chip sets range, which rebuilds the
                // remembered series.
                MRange.entries.forEach { r ->
                    val sel = r == range
                    Box(Modifier.clip(RoundedCornerShape(50))
                        .background(if (sel) ellavioBlue else ellavioSurfaceAlt)
                        .clickable { range = r }
                        .padding(horizontal = 14.dp, vertical = 8.dp)) {
                        Text(r.label, color = if (sel) Color.White else ellavioTextDim,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Headline card with the chart.
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    Text(spec.sub, color = ellavioTextMute, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        // Shows a dash while there is no series.
                        Text(series?.current ?: "—", color = ellavioText, fontSize = 40.sp,
                            fontWeight = FontWeight.Black, style = Tnum)
                        if (spec.unit.isNotEmpty()) {
                            Text(" ${spec.unit}", color = ellavioTextMute, fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(bottom = 7.dp))
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Chart, or an empty state.
                    when {
                        // Loading is checked first, so the empty message never flashes before data
                        // arrives.
                        loading -> Text("Loading a year of history…", color = ellavioTextMute, fontSize = 12.sp)
                        series == null -> Text(
                            "Not enough data in this range yet.",
                            color = ellavioTextMute, fontSize = 12.sp,
                        )
                        // Bar path, used for metrics whose spec sets isBars.
                        spec.isBars -> {
                            // Value labels only for up to 13 bars; more would overlap into noise.
                            val labels = if (series.values.size <= 13)
                                // Zero and negative bars get blank labels rather than "0".
                                series.values.map { if (it > 0f) formatValue(metricKey, it) else "" } else emptyList()
                            RefBars(series.values, Modifier.fillMaxWidth().height(190.dp),
                                spec.tint, series.labels, animate = true, barLabels = labels,
                                unit = spec.unit)
                        }
                        else -> {
                            // The line chart only labels its two ends, taken from the series
                            // labels.
                            RefLineChart(series.values, spec.tint, Modifier.fillMaxWidth().height(190.dp),
                                startLabel = series.labels.firstOrNull() ?: "",
                                endLabel = series.labels.lastOrNull() ?: "")
                        }
                    }
                    // Axis ticks from the actual bucket dates so the range (1m/3m/1y…) is visible,
                    // not just the two ends.
                    if (!loading && series != null && series.dates.size >= 2) {
                        // Shown only when there are two or more dates, which ChartAxis also
                        // requires.
                        Spacer(Modifier.height(6.dp))
                        ChartAxis(series.dates)
                    }
                }
            }

            // Stat boxes from the series.
            if (series != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatBox("Now", series.current, spec.tint, Modifier.weight(1f))
                    StatBox("Average", series.avg, ellavioTextDim, Modifier.weight(1f))
                    StatBox("Peak", series.max, ellavioTextDim, Modifier.weight(1f))
                }
            }

            // Plain-language explainer — the "what this means" layer.
            val infoKey = when (metricKey) {
                "fatigue" -> "atl"; "fitness" -> "ctl"; "freshness" -> "tsb"
                "stress" -> "tss"; "effort" -> "tss"; "risk" -> "risk"; "loadbalance" -> "acwr"
                else -> null
            }
            // If MetricInfo has no entry for the key, the fallback card below is shown.
            val info = infoKey?.let { MetricInfo.get(it) }
            if (info != null) {
                MetricInfoSection(info, spec.tint)
            } else {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Text(
                        if (metricKey == "volume")
                            "Distance per period, strength and cross-training weeks included in your training story. Steady beats spectacular."
                        else "Total moving time — the honest measure of training investment when paces vary.",
                        color = ellavioTextDim, fontSize = 12.sp, lineHeight = 18.sp,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Bottom axis labels showing the actual range of the data being charted. */
@Composable
private fun ChartAxis(dates: List<String>) {
    // With a single date, the divisor below would be zero.
    if (dates.size < 2) return
    val n = dates.size
    // Picks up to five evenly spaced indices that always include the first and last. For n = 13
    // the divisor is 4, giving 0, 3, 6, 9 and 12. For n = 3 it gives 0, 1 and 2.
    val idx = (0 until 5.coerceAtMost(n)).map { it * (n - 1) / (5.coerceAtMost(n) - 1) }.distinct()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        idx.forEach { i ->
            Text(dates[i].fmtTick(), color = ellavioTextMute, fontSize = 9.sp, style = Tnum)
        }
    }
}

/**
 * A card with a small uppercase label above a large tabular value in the given tint.
 */
@Composable
private fun StatBox(label: String, value: String, tint: Color, modifier: Modifier) {
    // The caller passes a weighted modifier, so the three boxes share the row equally.
    EllavioCard(modifier) {
        Column {
            Text(label.uppercase(), color = ellavioTextMute, fontSize = 9.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            Text(value, color = tint, fontSize = 20.sp, fontWeight = FontWeight.Black,
                style = Tnum)
        }
    }
}

/** Quality → color for range swatches and badges. */
private fun qualityColor(q: String): Color = when (q) {
    "strong" -> ellavioBlue
    "poor" -> ellavioRedText
    "elite" -> ellavioCyan
    "watch" -> ellavioOrangeText
    else -> ellavioGreenText
}

/** The plain-language report for one metric: what it is, its ranges, how to improve. */
@Composable
private fun MetricInfoSection(info: InfoContent, tint: Color) {
    // What it means + why it matters
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Text(info.tagline, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(info.meaning, color = ellavioTextDim, fontSize = 12.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(8.dp))
            Text(info.whyMatters, color = ellavioTextDim, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
    // Ranges — colored quality zones
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Text("RANGES", color = ellavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // One row per range. The dot and the label take the range's quality color, and the
            // range text and description sit beside and below them.
            info.ranges.forEach { r ->
                Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(qualityColor(r.quality)))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(r.label, color = qualityColor(r.quality), fontSize = 12.sp,
                                fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Text(r.range, color = ellavioTextMute, fontSize = 11.sp)
                        }
                        Text(r.description, color = ellavioTextDim, fontSize = 11.sp, lineHeight = 15.sp)
                    }
                }
            }
        }
    }
    // How to improve
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Text("HOW TO IMPROVE", color = ellavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // Each tip gets a dot in the metric's tint, aligned to the top of the text so wrapped
            // tips stay flush.
            info.howToImprove.forEach { tip ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("·", color = tint, fontSize = 12.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.width(8.dp))
                    Text(tip, color = ellavioTextDim, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

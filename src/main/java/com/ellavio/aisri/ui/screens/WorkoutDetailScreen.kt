/*
 * Shows one day's training plan and lets the athlete act on it. WorkoutDetailScreen fetches a
 * PlanStructure for the chosen date through ApiClient with Session.token, and on strength days
 * fetches the drill bank in a second effect keyed on the plan's type. The plan drives a header
 * card with distance, duration and pace pills, an optional distance chooser, a strength
 * prescription or a step structure, and notes. Choosing a distance calls pickDistance, which sends
 * the choice and bumps reloadKey so the plan effect runs again. The private helpers format numbers
 * and parse step summaries such as "6 × 300m" into repeat counts and per-rep labels.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.WorkoutDayLogic
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Drill
import com.ellavio.aisri.data.api.PlanStructure
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.screens.workouts.isStrengthSport
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Workout detail screen — loads the plan for the given date (today by default). */
@Composable
fun WorkoutDetailScreen(
    onBack: () -> Unit,
    onStart: () -> Unit,
    date: String? = null,
    onOpenExercise: (String) -> Unit = {},
    // Called with the session type and minutes when the plan is loggable; null hides logging.
    onLogSession: ((type: String, minutes: Int) -> Unit)? = null,
) {
    // Last plan received. It is not cleared when a reload starts, so the previous plan stays on
    // screen while a new one loads, and stays there if the reload fails.
    val plan = remember { mutableStateOf<PlanStructure?>(null) }
    // False while a fetch runs; while plan is still null it decides between "Loading…" and the
    // rest-day message.
    val loaded = remember { mutableStateOf(false) }
    // Its value has no meaning beyond changing: each increment from pickDistance restarts the plan
    // effect for the same date.
    val reloadKey = remember { mutableStateOf(0) }
    // Distance whose selection request is in flight, or null; the matching DistanceChoice shows
    // "…" and ignores taps meanwhile.
    val pickingKm = remember { mutableStateOf<Double?>(null) }
    // Without a date argument this is today's ISO-8601 date, as LocalDate.toString formats it
    // (yyyy-MM-dd).
    val effDate = date ?: LocalDate.now().toString()
    val scope = rememberCoroutineScope()
    // Re-runs when the date changes or reloadKey is bumped. Without a token nothing is fetched,
    // and a failed request is swallowed by runCatching; either way loaded ends true, so a screen
    // with no earlier plan settles on the rest-day message.
    LaunchedEffect(effDate, reloadKey.value) {
        loaded.value = false
        Session.token?.let { token ->
            runCatching {
                plan.value = ApiClient.planStructure(token, effDate)
            }
        }
        loaded.value = true
    }

    // Loads the exercise bank lazily, only once a strength day is on the screen.
    val drills = remember { mutableStateOf<List<Drill>?>(null) }
    // Keyed on the plan's type, so it runs again once the plan arrives. The null check means a
    // successful bank fetch is never repeated; after a failure drills stays null and another
    // attempt happens only when the type key changes again.
    LaunchedEffect(plan.value?.type) {
        if (plan.value?.type == "strength" && drills.value == null) {
            val token = Session.token ?: return@LaunchedEffect
            runCatching { drills.value = ApiClient.drills(token) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().ellavioBg()) {
        // The title shows the formatted date only when the caller passed a date; the default today
        // view is titled "Workout".
        DetailTopBar(date?.let { Dates.ddmmyyyy(it) } ?: "Workout", onBack)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val planStructure = plan.value
            if (planStructure == null) {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Text(
                        if (loaded.value) "No session scheduled today — rest up." else "Loading…",
                        color = ellavioTextMute, fontSize = 14.sp,
                    )
                }
            } else {
                val kmLo = planStructure.kmLo
                val kmHi = planStructure.kmHi
                // Priority is the estimated total, then a range when both ends exist and differ,
                // then kmHi alone. With estTotalKm null: kmLo 8.0 and kmHi 10.0 give "8–10 km";
                // kmLo 10.0 and kmHi 10.0 give "10 km"; kmHi null gives "—".
                val distanceLabel = planStructure.estTotalKm?.let { "${it.trimN()} km" }
                    ?: if (kmLo != null && kmHi != null && kmLo != kmHi) "${kmLo.trimN()}–${kmHi.trimN()} km"
                    else kmHi?.let { "${it.trimN()} km" } ?: "—"
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column {
                        SectionLabel(planStructure.zoneLabel ?: "Recommended", color = ellavioCyan)
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            EllavioIcon(workoutGlyph(planStructure.title), size = 28.dp)
                            Spacer(Modifier.size(10.dp))
                            Text(planStructure.title, color = ellavioText, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                        }
                        planStructure.summary?.let { Text(it, color = ellavioTextDim, fontSize = 14.sp) }
                        Spacer(Modifier.height(12.dp))
                        // The estimate wins over durationMin; with no estimate, a durationMin of
                        // zero or less shows "—".
                        val durationLabel = planStructure.estTotalMin?.let { "$it min" }
                            ?: if (planStructure.durationMin > 0) "${planStructure.durationMin} min" else "—"
                        // Equal-size pills: IntrinsicSize.Min gives the row the tallest pill's
                        // height, and fillMaxHeight stretches the others to match.
                        Row(
                            modifier = Modifier.height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Pill("Distance", distanceLabel, Modifier.weight(1f).fillMaxHeight())
                            Pill("Duration", durationLabel, Modifier.weight(1f).fillMaxHeight())
                            // Removes every "/km" from the pace label so only the pace itself sits
                            // in the pill, e.g. "5:10/km" becomes "5:10".
                            Pill(
                                "Pace",
                                planStructure.paceLabel?.replace("/km", "") ?: "—",
                                Modifier.weight(1f).fillMaxHeight(),
                                icon = "pace",
                            )
                        }
                        // Optional summary line, with the estimated totals below it.
                        planStructure.summaryLine?.let { line ->
                            Spacer(Modifier.height(10.dp))
                            Box(
                                modifier = Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(ellavioSurfaceAlt)
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                            ) {
                                Column {
                                    Text(line, color = ellavioText, fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp, lineHeight = 18.sp)
                                    // The totals line appears only if at least one estimate
                                    // exists; the " · " separator is added only when both do.
                                    if (planStructure.estTotalKm != null || planStructure.estTotalMin != null) {
                                        Spacer(Modifier.height(3.dp))
                                        val est = buildString {
                                            append("Est. total ")
                                            planStructure.estTotalKm?.let { append("%.1f km".format(it)) }
                                            planStructure.estTotalMin?.let { m ->
                                                if (planStructure.estTotalKm != null) append(" · ")
                                                // Minutes become hours and minutes: 95 gives "~1h
                                                // 35m", while 45 first gives "~0h 45m" and the
                                                // prefix removal leaves "45m".
                                                append("~${m / 60}h ${m % 60}m".removePrefix("~0h "))
                                            }
                                            append(" incl. recoveries")
                                        }
                                        Text(est, color = ellavioTextMute, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    }
                }
                // Lets the athlete pick either end of the recommended distance range;
                // not offered for coach-set plans.
                if (kmLo != null && kmHi != null && kmLo != kmHi && planStructure.provenance != "coach") {
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Column {
                            SectionLabel("Choose today's distance", color = ellavioCyan)
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.height(IntrinsicSize.Min),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each choice is busy only while its own km is being sent; the
                                // other one stays tappable. Both handlers capture this
                                // composition's planStructure, whose type, title and zone code go
                                // out with the request.
                                DistanceChoice("${kmLo.trimN()} km", "Easier", busy = pickingKm.value == kmLo,
                                    Modifier.weight(1f).fillMaxHeight()) { pickDistance(scope, pickingKm, effDate, reloadKey, kmLo, planStructure) }
                                DistanceChoice("${kmHi.trimN()} km", "Harder", busy = pickingKm.value == kmHi,
                                    Modifier.weight(1f).fillMaxHeight()) { pickDistance(scope, pickingKm, effDate, reloadKey, kmHi, planStructure) }
                            }
                        }
                    }
                }
                // Strength days without steps list the prescription from the exercise bank.
                if (planStructure.type == "strength" && planStructure.steps.isEmpty()) {
                    // Null until the bank request succeeds; an empty list means a successful
                    // response with no drills.
                    val bank = drills.value
                    SectionLabel("Do these", color = ellavioCyan)
                    when {
                        bank == null -> EllavioCard(Modifier.fillMaxWidth()) {}
                        bank.isEmpty() -> EllavioCard(Modifier.fillMaxWidth()) {}
                        else -> {
                            // Recomputed only when a new bank list arrives, not on every
                            // recomposition; the row numbers passed below start at 1.
                            val prescribed = remember(bank) { prescribeStrength(bank) }
                            prescribed.forEachIndexed { i, drill -> DrillRow(drill, "${i + 1}", onOpenExercise) }
                        }
                    }
                }
                if (planStructure.steps.isNotEmpty()) {
                    SectionLabel("Structure", color = ellavioCyan)
                    planStructure.steps.forEach { step ->
                        // A "6 × 300m" step fans out into 6 numbered reps; the recovery is
                        // shown once under the step.
                        val reps = repeatCount(step.summary)
                        EllavioCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) {
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Taller accent bar for a single step, shorter when rep lines
                                    // follow beneath.
                                    Box(
                                        Modifier.width(5.dp).height(if (reps > 1) 26.dp else 40.dp)
                                            .clip(RoundedCornerShape(3.dp)).background(ellavioBlue),
                                    )
                                    Spacer(Modifier.size(14.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(step.kind.replaceFirstChar { it.uppercase() }, color = ellavioText, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                        Text(step.summary, color = ellavioTextMute, fontSize = 12.sp)
                                        step.recovery?.let { Text("with $it", color = ellavioTextDim, fontSize = 11.sp) }
                                    }
                                    step.paceLabel?.let { Text(it, color = ellavioBlue, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                                }
                                if (reps > 1) {
                                    // Same text for every rep. When the summary holds only the
                                    // count, e.g. "6 ×", the stripped label is blank and each line
                                    // falls back to "Rep n".
                                    val per = perRepLabel(step.summary)
                                    // Show at most 20 reps.
                                    val show = reps.coerceAtMost(20)
                                    Spacer(Modifier.height(6.dp))
                                    // One numbered line per rep.
                                    for (n in 1..show) {
                                        Row(
                                            modifier = Modifier.padding(vertical = 3.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Box(
                                                Modifier.size(22.dp).clip(RoundedCornerShape(50))
                                                    .background(if (n == reps) ellavioBlue else ellavioSurfaceAlt),
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                Text("$n", color = if (n == reps) Color.White else ellavioTextDim, fontWeight = FontWeight.Black, fontSize = 11.sp)
                                            }
                                            Spacer(Modifier.size(12.dp))
                                            Text(
                                                per.ifBlank { "Rep $n" },
                                                color = ellavioTextDim, fontSize = 13.sp, modifier = Modifier.weight(1f),
                                            )
                                            // Each rep line repeats the step's pace on its right.
                                            step.paceLabel?.let {
                                                Text(it, color = ellavioText, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                            }
                                        }
                                    }
                                    if (reps > show) {
                                        Text("+ ${reps - show} more", color = ellavioTextMute, fontSize = 11.sp, modifier = Modifier.padding(start = 34.dp, top = 2.dp))
                                    }
                                }
                            }
                        }
                    }
                }
                planStructure.notes?.let {
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Column {
                            // The section heading depends on the plan's provenance through
                            // WorkoutDayLogic.notesLabel; the body is the notes text.
                            SectionLabel(WorkoutDayLogic.notesLabel(planStructure.provenance), color = ellavioCyan)
                            Spacer(Modifier.height(6.dp))
                            Text(it, color = ellavioTextDim, fontSize = 13.sp, lineHeight = 19.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Loggable sessions get "Log this session"; otherwise the button starts the live workout.
        val launchPlan = plan.value
        // Logging needs a loaded plan, a caller-supplied onLogSession and a type that
        // isStrengthSport accepts, with a null type taken as "strength". In every other case,
        // including while no plan is loaded, the button calls onStart.
        val canLog = launchPlan != null && onLogSession != null &&
            isStrengthSport(launchPlan.type ?: "strength")
        Box(
            modifier = Modifier.fillMaxWidth().padding(18.dp).clip(RoundedCornerShape(16.dp))
                .background(ellavioOrange)
                .clickable {
                    if (canLog) {
                        val p = launchPlan
                        // Minutes prefer a positive durationMin, then estTotalMin, then 0; the
                        // Duration pill instead shows the estimate first. E.g. durationMin 0 with
                        // estTotalMin 40 logs 40.
                        onLogSession.invoke(p.type ?: "strength", p.durationMin.takeIf { it > 0 } ?: p.estTotalMin ?: 0)
                    } else onStart()
                }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (canLog) Icons.Filled.Check else Icons.Filled.PlayArrow,
                    null, Modifier.size(20.dp), tint = Color.White,
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    if (canLog) "Log this session" else "Start workout",
                    color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                )
            }
        }
    }
}

/** Take one of the two recommended distances for the day, then reload the plan. */
internal fun pickDistance(
    scope: CoroutineScope,
    pickingKm: MutableState<Double?>,
    effDate: String,
    reloadKey: MutableState<Int>,
    km: Double,
    planStructure: PlanStructure,
) {
    // Without a token the tap does nothing and no choice becomes busy.
    val token = Session.token ?: return
    // Set before the coroutine starts so the tapped choice shows "…" and ignores taps right away.
    pickingKm.value = km
    scope.launch {
        runCatching {
            ApiClient.selfPickDistance(
                token, effDate, planStructure.type ?: "run",
                planStructure.title, planStructure.zoneCode, km,
            )
        }
        // Cleared whether the request succeeded or threw, because runCatching swallows the
        // failure.
        pickingKm.value = null
        // Bumping the key makes the plan LaunchedEffect fetch again, so the screen shows what the
        // server now returns for the date.
        reloadKey.value = reloadKey.value + 1
    }
}

/** Whole numbers without a trailing ".0". */
private fun Double.trimN(): String {
    // Whole values drop the decimal: 8.0 gives "8", while 8.5 stays "8.5" through Double.toString.
    val l = toLong()
    return if (this == l.toDouble()) l.toString() else toString()
}

/**
 * One tappable half of the distance chooser: the distance in large type above its tag. While busy
 * the click is disabled and the distance is replaced by "…".
 */
@Composable
private fun DistanceChoice(km: String, tag: String, busy: Boolean, modifier: Modifier, onPick: () -> Unit) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(14.dp))
            .background(ellavioSurfaceAlt)
            .clickable(enabled = !busy, onClick = onPick)
            .padding(vertical = 14.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(if (busy) "…" else km, color = ellavioText, fontWeight = FontWeight.Black, fontSize = 18.sp)
            Text(tag, color = ellavioTextMute, fontSize = 11.sp)
        }
    }
}

/**
 * One stat tile in the header row. The caller's modifier supplies weight and fillMaxHeight so the
 * three tiles share width and height; an icon, when given, sits above the value.
 */
@Composable
private fun Pill(
    label: String,
    value: String,
    modifier: Modifier,
    icon: String? = null,
) {
    EllavioCard(modifier = modifier, background = ellavioSurfaceAlt, corner = 14,
        padding = PaddingValues(10.dp)) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            icon?.let {
                EllavioIcon(it, size = 18.dp)
                Spacer(Modifier.height(2.dp))
            }
            Text(value, color = ellavioText, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(label, color = ellavioTextMute, fontSize = 11.sp)
        }
    }
}

/** The strength-day prescription: the bank's strength drills (all drills if it has none), at most six. */
private fun prescribeStrength(bank: List<Drill>): List<Drill> =
    bank.filter { it.category.equals("strength", ignoreCase = true) }.ifEmpty { bank }.take(6)

/** One prescribed drill: its number, name, sets × reps and cue; a tap opens the exercise by id. */
@Composable
private fun DrillRow(drill: Drill, index: String, onOpenExercise: (String) -> Unit) {
    // The whole card is clickable and hands the drill's id to onOpenExercise.
    EllavioCard(Modifier.fillMaxWidth().clickable { onOpenExercise(drill.id) }, padding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(26.dp).clip(RoundedCornerShape(50)).background(ellavioSurfaceAlt),
                contentAlignment = Alignment.Center,
            ) { Text(index, color = ellavioTextDim, fontWeight = FontWeight.Black, fontSize = 12.sp) }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(drill.name, color = ellavioText, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text("${drill.sets} × ${drill.repsText}", color = ellavioTextMute, fontSize = 12.sp)
                // A blank cue is left out so the card has no empty line.
                if (drill.cue.isNotBlank()) Text(drill.cue, color = ellavioTextDim, fontSize = 12.sp)
            }
        }
    }
}

/** How many times to run a line: "6 × 300m @ CAP" → 6 ("10x400m" too); plain lines → 1.
 *  Anchored at the start so a later "×" (mixed reps) isn't mistaken for a repeat count. */
private fun repeatCount(summary: String): Int {
    // Digits must open the string, optionally after spaces, and be followed by ×, x or X; "Run 6 ×
    // 300m" therefore gives 1.
    val m = Regex("""^\s*(\d+)\s*[×xX]""").find(summary) ?: return 1
    // A count of 0 is raised to 1, and digits too long for an Int fail toIntOrNull and also give
    // 1.
    return m.groupValues.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
}

/** One rep's own specifics — the line with its leading "N ×" stripped and cut off before
 *  any "@", "with" or "·" part. */
private fun perRepLabel(summary: String): String =
    Regex("""^\s*\d+\s*[×xX]\s*""").replace(summary, "")
        .substringBefore("@")
        .substringBefore("with")
        .substringBefore("·")
        .trim()

/** Icon name for the session type, derived from the title. */
private fun workoutGlyph(title: String): String {
    // Matching is a case-insensitive substring search in the order below, and the first hit wins,
    // so "Long recovery run" gives "long".
    val t = title.lowercase()
    // && binds tighter than ||, so any title containing "rest" maps to "rest", but "recovery" does
    // so only without "run"; "Recovery run" falls through to "run".
    return when {
        "long" in t -> "long"
        "strength" in t || "lift" in t || "gym" in t -> "strength"
        "mobility" in t || "stretch" in t || "yoga" in t -> "mobility"
        "rest" in t || "recovery" in t && "run" !in t -> "rest"
        else -> "run"
    }
}

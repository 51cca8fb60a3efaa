/*
 * Turns workout keys into display labels, formats times, distances and paces, estimates a
 * workout's duration, distance and intensity profile locally from its steps, and provides the
 * small composables used on the workout screens. The key-to-label pair lists feed the label
 * functions, and their keys are the same strings the colour and estimate functions switch on.
 * estimateLocally walks the steps through roughPace and roughIntensity, and its profile feeds
 * IntensityProfileBar. WorkoutCard brings these together: tripleLine and the label helpers give
 * its text, and either the template's own profile or the local estimate gives its sparkline.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.api.WorkoutStep
import com.ellavio.aisri.data.api.WorkoutTemplate
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Shared labels, formatters and small composables for the workout screens. */

val STEP_TYPES = listOf(
    "warmup" to "Warm up", "work" to "Work", "recover" to "Recover", "cooldown" to "Cool down",
)
/**
 * Each pair holds a zone key and its label. zoneLabel, roughPace and roughIntensity switch on
 * these same keys.
 */
val ZONES = listOf(
    "recovery" to "Recovery", "easy" to "Easy", "marathon" to "Marathon",
    "threshold" to "Threshold", "interval" to "Interval", "repetition" to "Repetition",
)
val INTENSITY_KINDS = listOf(
    "zone" to "Zone", "pace" to "Pace range", "hr_pct_threshold" to "% threshold HR",
    "hr_pct_max" to "% max HR", "none" to "None",
)
val SPORTS = listOf(
    "run" to "Run", "trail_run" to "Trail run", "track_run" to "Track",
    "treadmill" to "Treadmill", "strength" to "Strength", "mobility" to "Mobility",
    "bike" to "Bike", "swim" to "Swim", "other" to "Other",
)
val TARGET_TAGS = listOf(
    "base" to "Base", "endurance" to "Endurance", "threshold" to "Threshold", "vo2max" to "VO2max",
    "speed" to "Speed", "strides" to "Strides", "long_run" to "Long run", "race_pace" to "Race pace",
    "recovery" to "Recovery", "hills" to "Hills", "strength" to "Strength", "mobility" to "Mobility",
)
val LEVELS = listOf("beginner" to "Beginner", "intermediate" to "Intermediate", "advanced" to "Advanced")

/**
 * "repeat" is not in STEP_TYPES, so it gets its own label here. Any other unknown type only has
 * its first letter capitalised, so "strides" becomes "Strides".
 */
fun stepTypeLabel(type: String) = STEP_TYPES.find { it.first == type }?.second
    ?: if (type == "repeat") "Repeat" else type.replaceFirstChar { it.uppercase() }

/**
 * A null zone becomes an empty string, so intensityText would then show " zone".
 */
fun zoneLabel(zone: String?) = ZONES.find { it.first == zone }?.second
    ?: zone.orEmpty().replaceFirstChar { it.uppercase() }

/**
 * Unknown sports have underscores turned into spaces and only the first letter capitalised, so
 * "ultra_run" becomes "Ultra run".
 */
fun sportLabel(sport: String) = SPORTS.find { it.first == sport }?.second
    ?: sport.replace('_', ' ').replaceFirstChar { it.uppercase() }

fun tagLabel(tag: String) = TARGET_TAGS.find { it.first == tag }?.second
    ?: tag.replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Returns null for a null or unknown level, and LevelBadge relies on that to draw nothing.
 */
fun levelLabel(level: String?) = LEVELS.find { it.first == level }?.second

fun isRunSport(sport: String) = sport in setOf("run", "trail_run", "track_run", "treadmill")
/**
 * tripleLine uses this to leave distance out of strength and mobility workouts.
 */
fun isStrengthSport(sport: String) = sport in setOf("strength", "mobility")

/** Icon name for a sport; everything that isn't strength or mobility uses the run icon. */
fun sportGlyph(sport: String): String = when (sport) {
    "strength" -> "strength"
    "mobility" -> "mobility"
    else -> "run"
}

/**
 * Unlisted types, "repeat" included, fall back to the last colour.
 */
fun stepColor(type: String): Color = when (type) {
    "warmup" -> Color(0xFFFF8C3D)
    "cooldown" -> Color(0xFF00C2C7)
    "work" -> ellavioBlue
    "recover" -> Color(0xFF9AA6B2)
    else -> Color(0xFF3D9BFF)
}

// ---------- formatters ----------

fun fmtClock(s: Int): String {
    // For 3725 s this gives h=1, m=2 and sec=5, which prints "1:02:05". For 125 s it gives "2:05",
    // with no hour field.
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

fun fmtDurationShort(s: Int?): String? {
    if (s == null || s <= 0) return null
    // Adding 30 first rounds to the nearest minute. 5370 s becomes 5400, so h=1 and m=90%60=30,
    // giving "1h 30m". 89 s gives "1 min", and 29 s gives "0 min".
    val h = (s + 30) / 3600
    val m = (s + 30) / 60 % 60
    return if (h > 0) "%dh %02dm".format(h, m) else "$m min"
}

fun fmtDistance(m: Int?): String? {
    if (m == null || m <= 0) return null
    // Under 10 km there are two decimals and from 10 km one, with trailing zeros and a bare point
    // then trimmed. So 8000 gives "8 km", 12345 gives "12.3 km" and 10000 gives "10 km".
    val km = m / 1000.0
    val f = if (km >= 10) "%.1f".format(km) else "%.2f".format(km)
    return (if (f.contains('.')) f.trimEnd('0').trimEnd('.') else f) + " km"
}

/**
 * 325 s/km prints as "5:25".
 */
fun fmtPace(secPerKm: Int) = "%d:%02d".format(secPerKm / 60, secPerKm % 60)

fun tripleLine(t: WorkoutTemplate): String {
    val parts = buildList {
        fmtDurationShort(t.estDurationS)?.let { add(it) }
        if (!isStrengthSport(t.sport)) fmtDistance(t.estDistanceM)?.let { add(it) }
        t.estLoad?.let { if (it > 0) add("$it load") }
    }
    // Returns an empty string when no part is known, and WorkoutCard then shows its
    // sport-and-step-count fallback.
    return parts.joinToString("  ·  ")
}

/** "45:00" / "8 km" one-liner for a step's measure. */
fun targetText(step: WorkoutStep): String = when (step.target.kind) {
    "time" -> fmtClock(step.target.value)
    "distance" -> fmtDistance(step.target.value) ?: "${step.target.value} m"
    else -> "Open"
}

/**
 * "5:40–5:26 /km", "Threshold zone", "82–88% threshold HR" etc.
 * The intensityLabel wins when present.
 */
fun intensityText(step: WorkoutStep): String {
    // A non-null intensityLabel is returned as it is, ahead of any kind-based text.
    step.intensityLabel?.let { return it }
    val i = step.intensity
    // Ranges print lo before hi as given. When either bound is missing, only the bare kind name is
    // shown.
    return when (i.kind) {
        "zone" -> "${zoneLabel(i.zone)} zone"
        "pace" -> if (i.lo != null && i.hi != null) "${fmtPace(i.lo)}–${fmtPace(i.hi)} /km" else "Pace"
        "hr_pct_threshold" -> if (i.lo != null && i.hi != null) "${i.lo}–${i.hi}% threshold HR"
        else "% threshold HR"
        "hr_pct_max" -> if (i.lo != null && i.hi != null) "${i.lo}–${i.hi}% max HR" else "% max HR"
        else -> "No target"
    }
}

// ---------- rough-estimate math (local, no server round-trip) ----------

/** Rough pace for an intensity, sec/km. */
private fun roughPace(step: WorkoutStep): Int {
    // A pace range uses its midpoint, so 320–340 gives 330. Zones map to fixed seconds per km, and
    // anything unknown gets a middle default.
    val i = step.intensity
    return when (i.kind) {
        "pace" -> if (i.lo != null && i.hi != null) (i.lo + i.hi) / 2 else 330
        "zone" -> when (i.zone) {
            "recovery" -> 400; "easy" -> 360; "marathon" -> 310
            "threshold" -> 285; "interval" -> 262; "repetition" -> 240
            else -> 340
        }
        "hr_pct_threshold", "hr_pct_max" -> {
            // Both HR kinds share one set of thresholds on the midpoint percent. For example,
            // 82–88 averages to 85, which maps to 310 s/km, and a missing range counts as 80,
            // which maps to 350.
            val p = if (i.lo != null && i.hi != null) (i.lo + i.hi) / 2 else 80
            when { p >= 100 -> 265; p >= 92 -> 285; p >= 85 -> 310; p >= 75 -> 350; else -> 400 }
        }
        else -> 340
    }
}

/** 0–100 relative intensity used for the intensity profile. */
fun roughIntensity(step: WorkoutStep): Int {
    // Zones use fixed scores. For pace, 420 s/km or slower scores 0 and 220 or faster scores 100,
    // so 330 gives (420−330)*100/200 = 45. HR kinds use the midpoint percent, clamped to 0–100.
    // Steps with no intensity fall back to a score by step type.
    val i = step.intensity
    return when (i.kind) {
        "zone" -> when (i.zone) {
            "recovery" -> 25; "easy" -> 40; "marathon" -> 58
            "threshold" -> 72; "interval" -> 88; "repetition" -> 100
            else -> 45
        }
        "pace" -> ((420 - roughPace(step)).coerceIn(0, 200) * 100 / 200)
        "hr_pct_threshold", "hr_pct_max" ->
            (if (i.lo != null && i.hi != null) (i.lo + i.hi) / 2 else 75).coerceIn(0, 100)
        else -> when (step.type) { "warmup" -> 35; "cooldown" -> 30; "recover" -> 20; else -> 60 }
    }
}

fun estimateLocally(steps: List<WorkoutStep>): LocalEstimate {
    var dur = 0
    var dist = 0
    val prof = mutableListOf<Pair<Int, Int>>()
    // A time target gives distance = seconds*1000/pace, with pace floored at 60 so this cannot
    // divide by zero. For example, 1800 s at 360 gives 5000 m. A distance target gives time =
    // metres*pace/1000, so 5000 m at 300 gives 1500 s. Open targets add nothing.
    fun acc(s: WorkoutStep) {
        val pace = roughPace(s)
        val (d, m) = when (s.target.kind) {
            "time" -> s.target.value to (s.target.value * 1000 / pace.coerceAtLeast(60))
            "distance" -> ((s.target.value * pace) / 1000) to s.target.value
            else -> 0 to 0
        }
        dur += d; dist += m
        // Only steps with positive duration add a profile segment, as (seconds, intensity).
        if (d > 0) prof += d to roughIntensity(s)
    }
    for (s in steps) {
        // A repeat adds its children reps times, with reps below 1 treated as 1. Children go
        // straight to acc, so a repeat nested inside a repeat is costed by its own target and not
        // by its children.
        if (s.type == "repeat") repeat(s.reps.coerceAtLeast(1)) { s.children.forEach(::acc) }
        else acc(s)
    }
    // Total duration is in seconds and total distance in metres. The profile keeps step order.
    return LocalEstimate(dur, dist, prof)
}

// ---------- small shared composables ----------

/** Canvas bars for an intensity-over-time profile; a faint strip when empty. */
@Composable
fun IntensityProfileBar(
    profile: List<Pair<Int, Int>>,
    modifier: Modifier = Modifier,
    height: Dp = 26.dp,
    color: Color = ellavioBlue,
) {
    // Flooring the total at 1 avoids dividing by zero when every duration is zero or negative.
    val total = profile.sumOf { it.first.coerceAtLeast(0) }.coerceAtLeast(1)
    Canvas(modifier.height(height)) {
        val w = size.width
        val h = size.height
        if (profile.isEmpty()) {
            drawRoundRect(
                color.copy(alpha = 0.18f), topLeft = Offset(0f, h * 0.6f),
                size = Size(w, h * 0.4f),
            )
            return@Canvas
        }
        var x = 0f
        for ((d, i) in profile) {
            // Each bar's width is proportional to its duration. With durations 600 and 1800 on a
            // 200 px canvas, the bars are 50 and 150 px wide. The 2 px minimum can push the bars
            // past the canvas width.
            val bw = (w * d / total).coerceAtLeast(2f)
            // Height is clamped to at least 8%, so low-intensity segments stay visible. Opacity
            // rises from 0.35 at intensity 0 to 1.0 at 100.
            val bh = h * (i.coerceIn(8, 100) / 100f)
            drawRect(
                color.copy(alpha = 0.35f + i / 100f * 0.65f),
                topLeft = Offset(x, h - bh),
                size = Size((bw - 1.5f).coerceAtLeast(1.5f), bh),
            )
            x += bw
        }
    }
}

/** Little rounded tag. */
@Composable
fun SmallTag(text: String, color: Color = ellavioCyan, modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Beginner/Intermediate/Advanced hairline badge; nothing for other levels. */
@Composable
fun LevelBadge(level: String?) {
    // Draws nothing when the level has no label.
    val label = levelLabel(level) ?: return
    // Only "intermediate" can reach the else branch, because levelLabel has already filtered out
    // every other key.
    val color = when (level) {
        "beginner" -> Color(0xFF2DA44E)
        "advanced" -> Color(0xFFE24B4A)
        else -> Color(0xFFFF6A00) // intermediate
    }
    Box(
        Modifier.clip(RoundedCornerShape(6.dp))
            .border(1.dp, color.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) { Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun OptionChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A selected chip fills with the accent colour and uses white text. An unselected one uses the
    // surface colour with an outline.
    val bg = if (selected) ellavioBlue else ellavioSurfaceAlt
    val border = if (selected) ellavioBlue else ellavioOutline
    Box(
        modifier.clip(RoundedCornerShape(999.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(999.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            text, color = if (selected) Color.White else ellavioTextDim,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
    }
}

/** The workout row card — icon + name + triple + target-tag chips, and the
 *  intensity-profile sparkline. */
@Composable
fun WorkoutCard(t: WorkoutTemplate, onClick: () -> Unit) {
    EllavioCard(Modifier.fillMaxWidth().clickable { onClick() }, padding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EllavioIcon(sportGlyph(t.sport), size = 20.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(t.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                    // Only official templates that have a level show the badge.
                    if (t.isOfficial && t.level != null) {
                        Spacer(Modifier.width(8.dp)); LevelBadge(t.level)
                    }
                }
                Spacer(Modifier.height(4.dp))
                val triple = tripleLine(t)
                // If no duration, distance or load is known, the line shows the sport label and
                // the top-level step count instead.
                Text(
                    if (triple.isBlank()) "${sportLabel(t.sport)} · ${t.steps.size} steps" else triple,
                    color = ellavioTextDim, fontSize = 12.5.sp,
                )
                if (t.targetTags.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Shows at most three tags, in list order.
                        t.targetTags.take(3).forEach { SmallTag(tagLabel(it)) }
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // The template's own profile is used when it has one. Otherwise estimateLocally runs
            // on the steps during each composition. Official templates draw in blue and others in
            // cyan.
            IntensityProfileBar(
                profile = t.profile.ifEmpty { estimateLocally(t.steps).profile },
                modifier = Modifier.width(64.dp),
                color = if (t.isOfficial) ellavioBlue else ellavioCyan,
            )
        }
    }
}

/** Muted small text line. */
@Composable
fun MutedLine(text: String) =
    Text(text, color = ellavioTextMute, fontSize = 12.sp)

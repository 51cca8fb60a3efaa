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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.AdaptivePlanner
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.GoalProgress
import com.ellavio.aisri.data.api.TodayPayload
import com.ellavio.aisri.data.api.WeekDay
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.components.Tag
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioSurfaceHi
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * The Plan tab: the race goal, today's session, this week's plan (missed sessions
 * redistributed by [AdaptivePlanner]) and the entry points that set the plan up.
 * [openPlanArchive] and [openPlanCompare] are not shown: their routes have no destination yet.
 */
@Composable
fun PlanScreen(
    openPlanArchive: () -> Unit = PlanOpenArchiveNoOp,
    openPlanCompare: () -> Unit = PlanOpenCompareNoOp,
    onStartActivity: () -> Unit = PlanStartActivityNoOp,
    onOpenActivity: (Long) -> Unit,
    onEditGoal: () -> Unit,
    onEditSchedule: () -> Unit,
    onEditTrainingPrefs: () -> Unit,
    onOpenDay: (String) -> Unit = {},
    onOpenToday: () -> Unit = {},
    onOpenCalendar: () -> Unit = {},
    onBuildPlan: () -> Unit = {},
    onPreviewPlan: () -> Unit = {},
) {
    val week = remember { mutableStateOf<List<WeekDay>>(emptyList()) }
    val today = remember { mutableStateOf<TodayPayload?>(null) }
    val goal = remember { mutableStateOf<GoalProgress?>(null) }
    // Completed runs of the week's days, ISO date → activity id (from the calendar).
    var runs by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val tok = Session.token ?: return@LaunchedEffect
        loadWeek(tok, week)
        loadToday(tok, today)
        loadGoal(tok, goal)
        loaded = true
        val months = week.value.mapNotNull { runCatching { LocalDate.parse(it.date.take(10)) }.getOrNull() }
            .map { it.year to it.monthValue }.distinct()
        runs = months.flatMap { (y, m) ->
            runCatching { ApiClient.calendarMonth(tok, y, m) }.getOrDefault(emptyList())
                .mapNotNull { d -> d.activityId?.let { LocalDate.of(y, m, d.day).toString() to it } }
        }.toMap()
    }
    val adjusted = remember(week.value) { AdaptivePlanner.adjust(week.value) }

    Column(
        Modifier.fillMaxSize().ellavioBg().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Your plan", color = ellavioText, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
        }

        // ── Race goal ─────────────────────────────
        val g = goal.value
        EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onEditGoal)) {
            Column {
                SectionLabel("Race goal", color = ellavioCyan)
                Spacer(Modifier.height(6.dp))
                if (g?.raceType == null) {
                    Text(if (loaded) "No race goal yet — tap to set one." else "Loading…",
                        color = ellavioTextMute, fontSize = 14.sp)
                } else {
                    Text(CapitalizeFirst(g.raceType.replace('_', ' ')).toString(), color = ellavioText,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(listOfNotNull(g.goalTime?.let { "Target $it" }, g.weeksToRace?.let { "$it weeks to go" })
                        .joinToString("  ·  "), color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    g.verdict?.let { Text(it, color = ellavioTextDim, fontSize = 13.sp) }
                }
            }
        }

        // ── Today ─────────────────────────────────
        today.value?.recommended?.let { c ->
            EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onOpenToday)) {
                Column {
                    SectionLabel("Today", color = ellavioCyan)
                    Spacer(Modifier.height(6.dp))
                    Text(c.label, color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(c.shortDesc, color = ellavioTextDim, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    PlanButton("Start", onClick = onStartActivity)
                }
            }
        }

        // ── This week ─────────────────────────────
        SectionLabel("This week")
        adjusted.message?.let { Text(it, color = ellavioOrangeText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        if (loaded && adjusted.days.isEmpty()) {
            Text("No plan for this week yet.", color = ellavioTextMute, fontSize = 14.sp)
        }
        adjusted.days.forEach { a ->
            val date = a.day.date.take(10)
            val parsed = runCatching { LocalDate.parse(date) }.getOrNull()
            EllavioCard(Modifier.fillMaxWidth().clickable { onOpenDay(date) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(parsed?.dayOfWeek?.getDisplayName(TextStyle.SHORT, Locale.getDefault()) ?: "",
                            color = ellavioTextMute, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(parsed?.dayOfMonth?.toString() ?: date, color = ellavioText, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.label ?: "Rest", color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        a.detail?.let { Text(it, color = ellavioTextDim, fontSize = 12.sp) }
                        if (a.isMissedMakeup) Tag("MAKEUP", ellavioBlue, ellavioSurfaceHi)
                        if (a.isSkippedMissed) Tag("SKIPPED", ellavioOrangeText, ellavioSurfaceHi)
                    }
                    val runId = runs[date]
                    if (runId != null) {
                        Text("View run", color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable { onOpenActivity(runId) }.padding(6.dp))
                    } else if (a.day.completed) {
                        Text("✓", color = ellavioGreenText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // ── Plan setup ────────────────────────────
        SectionLabel("Plan setup")
        listOf(
            "Calendar" to onOpenCalendar,
            "Training days" to onEditSchedule,
            "Training preferences" to onEditTrainingPrefs,
            "Build a new plan" to onBuildPlan,
            "Preview plan" to onPreviewPlan,
        ).forEach { (label, action) ->
            Row(Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = 12.dp)) {
                Text(label, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                Text("›", color = ellavioTextMute, fontSize = 18.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** A styled single-line text field of the plan setup screens. */
@Composable
internal fun PlanField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Number,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier,
        label = { Text(label) }, singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
            focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
            cursorColor = ellavioCyan, focusedBorderColor = ellavioCyan, unfocusedBorderColor = ellavioOutline),
    )
}

/** A selectable pill of the plan setup screens. */
@Composable
internal fun PlanChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (selected) ellavioBlue else ellavioSurfaceAlt)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(text, color = if (selected) Color.White else ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The full-width primary button of the plan setup screens. */
@Composable
internal fun PlanButton(text: String, enabled: Boolean = true, color: Color = ellavioBlue, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(if (enabled) color else ellavioSurfaceHi)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Color.White else ellavioTextMute, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

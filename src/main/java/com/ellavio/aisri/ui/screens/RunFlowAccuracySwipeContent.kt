/*
 * Renders the workout-accuracy card for a swipeable pager: a fixed heading, the title
 * `tabs[page]`, then a body chosen by `page`. Page 0 shows the overall, distance and pace
 * percentages, or a notice when there is no plan. Other pages list three segment rows ranked by
 * the first number found in each delta. `AccLine` lays out each label and value pair. `page` must
 * be a valid index into `tabs`, since it is read directly.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.WaRow
import com.ellavio.aisri.data.api.WorkoutAccuracy
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

@Composable
fun RunFlowAccuracySwipeContent(
    tabs: List<String>,
    page: Int,
    accuracy: WorkoutAccuracy?,
) {
    Column(Modifier.fillMaxWidth().heightIn(min = 168.dp)) {
        SectionLabel("Workout accuracy", color = ellavioCyan)
        Spacer(Modifier.height(6.dp))
        Text(
            tabs[page],
            color = ellavioText,
            fontWeight = FontWeight.Bold,
            fontSize = 17.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Any page other than 0 or 1 falls to the furthest-from-plan list, so page 2 and beyond
        // all show the same view.
        when (page) {
            0 -> AccOverallPage(accuracy)
            1 -> SegmentPage(accuracy, lowest = false)
            else -> SegmentPage(accuracy, lowest = true)
        }
    }
}

/** Page 0: the overall, distance and pace accuracy of the run against its plan. */
@Composable
private fun AccOverallPage(accuracy: WorkoutAccuracy?) {
    if (accuracy == null || !accuracy.hasPlan) {
        Text("No planned workout to compare this run with.", color = ellavioTextMute, fontSize = 13.sp)
        return
    }
    Column {
        // A null percentage shows as a dash instead of "null%".
        Text(accuracy.overallPct?.let { "$it%" } ?: "—", color = ellavioText, fontWeight = FontWeight.Black, fontSize = 34.sp)
        accuracy.plannedLabel?.let { Text("Planned: $it", color = ellavioTextDim, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        AccLine("Distance", accuracy.distancePct?.let { "$it%" } ?: "—")
        AccLine("Pace", accuracy.pacePct?.let { "$it%" } ?: "—")
    }
}

/**
 * Pages 1 and 2: the three segments closest to the plan (lowest = false) or furthest from it
 * (lowest = true), ranked by the size of the number in each row's delta; pace rows when there are
 * any, else distance rows.
 */
@Composable
private fun SegmentPage(accuracy: WorkoutAccuracy?, lowest: Boolean) {
    // `ifEmpty` falls back to distance rows only when the pace list exists but is empty; a null
    // accuracy or a null pace list gives an empty list.
    val rows = accuracy?.paceRows?.ifEmpty { accuracy.distanceRows }.orEmpty()
    if (rows.isEmpty()) {
        Text("No segments to compare.", color = ellavioTextMute, fontSize = 13.sp)
        return
    }
    // A row without a readable delta ranks as the furthest from the plan.
    fun miss(r: WaRow) = r.delta?.let { Regex("""\d+(\.\d+)?""").find(it)?.value?.toDoubleOrNull() } ?: Double.MAX_VALUE
    // `miss` takes the first unsigned number in the delta, so a sign is dropped and a delta of
    // "+0:05" ranks as 0. `sortedBy` keeps ties in input order, and `lowest = true` puts
    // unreadable rows first.
    val ranked = if (lowest) rows.sortedByDescending(::miss) else rows.sortedBy(::miss)
    Column {
        // Each row joins the actual value and the bracketed delta, skipping nulls, for example
        // "5:10 (+4%)".
        ranked.take(3).forEach { r ->
            AccLine(r.label, listOfNotNull(r.actual, r.delta?.let { "($it)" }).joinToString(" "))
        }
    }
}

@Composable
private fun AccLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // `weight(1f)` lets the label take the spare width, which pushes the value to the right
        // edge.
        Text(label, color = ellavioTextDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

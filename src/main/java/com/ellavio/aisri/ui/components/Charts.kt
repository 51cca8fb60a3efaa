package com.ellavio.aisri.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Pillar
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioTrack

/**
 * Vertical bars, one per value (oldest first), on a baseline, with the x labels spread evenly
 * underneath. barLabels are drawn above their bars, flagged bars get a dot in flagColor under
 * them, and unit is a small caption over the chart.
 */
@Composable
fun RefBars(
    values: List<Float>,
    modifier: Modifier,
    color: Color,
    xLabels: List<String>,
    animate: Boolean,
    barLabels: List<String>? = null,
    flags: List<Boolean>? = null,
    flagColor: Color? = null,
    unit: String? = null,
) {
    // Bars grow from the baseline when animate is set; otherwise they are drawn at full height.
    val grow = remember { Animatable(if (animate) 0f else 1f) }
    LaunchedEffect(values) { grow.animateTo(1f, tween(700, easing = FastOutSlowInEasing)) }
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = ellavioTextMute, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    Column(modifier) {
        if (!unit.isNullOrEmpty()) Text(unit, color = ellavioTextMute, fontSize = 10.sp)
        Canvas(Modifier.fillMaxWidth().weight(1f)) {
            if (values.isEmpty()) return@Canvas
            // A max of zero or less is replaced with 1 so the height division cannot divide by zero.
            val max = values.max().let { if (it <= 0f) 1f else it }
            val slot = size.width / values.size
            val barW = slot * 0.62f
            // Room above the bars for their labels, and below them for the flag dots.
            val top = if (barLabels != null) 14.sp.toPx() else 0f
            val dot = if (flags != null) 10.dp.toPx() else 0f
            val chartH = size.height - top - dot
            drawLine(ellavioOutline, Offset(0f, top + chartH), Offset(size.width, top + chartH), strokeWidth = 1f)
            values.forEachIndexed { i, v ->
                val h = v.coerceAtLeast(0f) / max * chartH * grow.value
                val left = i * slot + (slot - barW) / 2f
                if (h > 0f) drawRoundRect(color, Offset(left, top + chartH - h), Size(barW, h),
                    CornerRadius(barW / 4f, barW / 4f))
                barLabels?.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { l ->
                    val t = measurer.measure(l, labelStyle)
                    drawText(t, topLeft = Offset(left + barW / 2f - t.size.width / 2f, top + chartH - h - t.size.height))
                }
                if (flags?.getOrNull(i) == true) {
                    drawCircle(flagColor ?: color, 3.dp.toPx(), Offset(left + barW / 2f, size.height - dot / 2f))
                }
            }
        }
        AxisLabels(xLabels)
    }
}

/** Line chart over the values (oldest first) with a soft fill, labelled at both ends. */
@Composable
fun RefLineChart(values: List<Float>, color: Color, modifier: Modifier, startLabel: String, endLabel: String) {
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().weight(1f)) { drawArea(values, color, color, 3.dp.toPx()) }
        AxisLabels(listOf(startLabel, endLabel))
    }
}

/** Filled area under a line, without labels (for compact cards). */
@Composable
fun AreaChart(values: List<Float>, modifier: Modifier, lineColor: Color, fillColor: Color) {
    Canvas(modifier) { drawArea(values, lineColor, fillColor, 2.dp.toPx()) }
}

@Composable
private fun AxisLabels(labels: List<String>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        labels.forEach { Text(it, color = ellavioTextMute, fontSize = 10.sp) }
    }
}

private fun DrawScope.drawArea(values: List<Float>, lineColor: Color, fillColor: Color, width: Float) {
    // Fewer than two points draw nothing, and x() would otherwise divide by zero.
    if (values.size < 2) return
    val min = values.min(); val max = values.max()
    // A flat series has zero span, so 1 is used instead to avoid dividing by zero.
    val range = (max - min).let { if (it <= 0f) 1f else it }
    fun x(i: Int) = i / (values.size - 1f) * size.width
    // The stroke half-width is kept inside the canvas at both extremes.
    fun y(v: Float) = size.height - width - (v - min) / range * (size.height - 2 * width)
    val line = Path().apply {
        values.forEachIndexed { i, v -> if (i == 0) moveTo(x(i), y(v)) else lineTo(x(i), y(v)) }
    }
    // The fill starts at the bottom-left, follows the line, then drops to the bottom-right.
    val fill = Path().apply {
        moveTo(0f, size.height)
        values.forEachIndexed { i, v -> lineTo(x(i), y(v)) }
        lineTo(x(values.size - 1), size.height)
        close()
    }
    drawPath(fill, Brush.verticalGradient(listOf(fillColor.copy(alpha = 0.28f), fillColor.copy(alpha = 0.02f))))
    drawPath(line, lineColor, style = Stroke(width = width, cap = StrokeCap.Round))
    drawCircle(lineColor, radius = width * 1.4f, center = Offset(x(values.size - 1), y(values.last())))
}

/** Ring filled to value percent, with the value and its unit in the middle. */
@Composable
fun RingGauge(value: Int, color: Color, unit: String) {
    Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = Stroke(width = size.minDimension * 0.1f, cap = StrokeCap.Round)
            val arc = Size(size.minDimension - stroke.width, size.minDimension - stroke.width)
            val off = Offset((size.width - arc.width) / 2, (size.height - arc.height) / 2)
            drawArc(ellavioTrack, 0f, 360f, false, off, arc, style = stroke)
            // Starts at 12 o'clock and runs clockwise; values outside 0..100 are clamped.
            drawArc(color, -90f, 360f * value.coerceIn(0, 100) / 100f, false, off, arc, style = stroke)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$value", color = ellavioText, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(unit, color = ellavioTextMute, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
    }
}

/** One word for a readiness score; the bounds match the readiness ring colours (70 / 50). */
fun readinessWord(v: Int?): String = when {
    v == null -> "No check-in yet"
    v >= 70 -> "Ready"
    v >= 50 -> "Moderate"
    else -> "Low"
}

/**
 * The AISRI ring: one arc segment per pillar, filled to its score in the pillar's colour, with
 * the composite index in the middle.
 */
@Composable
fun PillarRing(index: Int, pillars: List<Pillar>, modifier: Modifier, stroke: Dp) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val w = stroke.toPx()
            val arc = Size(size.minDimension - w, size.minDimension - w)
            val off = Offset((size.width - arc.width) / 2, (size.height - arc.height) / 2)
            val st = Stroke(width = w, cap = StrokeCap.Butt)
            if (pillars.isEmpty()) {
                drawArc(ellavioTrack, 0f, 360f, false, off, arc, style = st)
                return@Canvas
            }
            val seg = 360f / pillars.size
            val gap = 4f
            pillars.forEachIndexed { i, p ->
                val start = -90f + i * seg + gap / 2
                drawArc(ellavioTrack, start, seg - gap, false, off, arc, style = st)
                drawArc(p.color, start, (seg - gap) * p.score.coerceIn(0, 100) / 100f, false, off, arc, style = st)
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$index", color = ellavioText, fontSize = 44.sp, fontWeight = FontWeight.Black)
            Text("AISRI", color = ellavioTextMute, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        }
    }
}

package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.AreaChart
import com.ellavio.aisri.ui.theme.EllavioGreenText
import com.ellavio.aisri.ui.theme.EllavioText
import com.ellavio.aisri.ui.theme.EllavioTextMute
import com.ellavio.aisri.ui.theme.EllavioTheme

// tabular-nums (fontFeatureSettings "tnum").
private val Tnum = TextStyle(fontFeatureSettings = "tnum")

/**
 * Summary card with title, value, optional delta, a subtitle and an optional sparkline tinted by
 * tint.
 */
@Composable
private fun ModuleCard(
    title: String, value: String, delta: String?, sub: String, tint: Color,
    spark: List<Float>, deltaColor: Color = EllavioGreenText,
    // When non-null, turns the whole card into one tap target.
    onClick: (() -> Unit)? = null,
) {
    // Spell out the destination for TalkBack — "open details" doesn't say
    // which details.
    val clickModifier =
        if (onClick != null) {
            Modifier.clickable(
                onClickLabel = "open $title details",
                onClick = { onClick() },
            )
        } else {
            Modifier
        }
    // With no onClick, clickModifier is the empty Modifier, so the card stays non-interactive.
    EllavioCard(modifier = Modifier.fillMaxWidth().then(clickModifier)) {
        Row(
            // heightIn, not a fixed height, so the row can grow past 76dp.
            modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take whatever width remains, so the chart keeps its fixed
            // 104dp.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = EllavioText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Bottom alignment with the 4dp bottom padding on the delta keeps the small delta
                // near the foot of the large value.
                Row(verticalAlignment = Alignment.Bottom) {
                    // Tabular digits keep every figure the same width, so changing values don't
                    // shift the layout.
                    Text(
                        value,
                        color = EllavioText,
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
                Text(sub, color = EllavioTextMute, fontSize = 11.sp)
            }
            // Fewer than two points give no line to draw and no first-to-last trend, and
            // first()/last() would throw on an empty list. The spacer sits inside this check so no
            // gap is left without a chart.
            if (spark.size >= 2) {
                Spacer(modifier = Modifier.width(12.dp))
                // The canvas draws no glyphs, so describe its trend for
                // TalkBack. This is the real direction of the data.
                val trend = if (spark.last() >= spark.first()) "rising" else "falling"
                // An unchanged series (last equal to first) is announced as rising.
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

@Preview(showBackground = true, backgroundColor = 0xFFFAFAF7)
@Composable
private fun ProgressScreenPreview() {
    EllavioTheme {
        ProgressScreen(onBack = {}, onOpenVitals = {}, onOpenSleep = {}, onOpenMood = {}, onOpenSymptoms = {})
    }
}

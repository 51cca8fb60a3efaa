/*
 * Renders a running-form detail page for one average cadence value in steps per minute. A single
 * boolean, set when cadence is below 170, drives every variable part: the LOW/GOOD badge colour
 * and text, the region-to-load map handed to MuscleMap, and the level and colour of each of the
 * three LoadRow entries. The target line, the explanation and the coach tip are fixed text. Back
 * navigation is only passed on to DetailTopBar through onBack.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.MuscleLoad
import com.ellavio.aisri.ui.components.MuscleMap
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Running test item: cadence → where the overload lands. */
@Composable
fun RunningFormScreen(cadence: Int = 162, onBack: () -> Unit) {
    // Only the lower bound is tested. With the default 162 this is true, while 170 and anything
    // higher, including values above 180, count as not low.
    val low = cadence < 170
    // In the not-low case only the shin_calf key is present, so knees and hip_flexors are absent
    // from the map rather than marked LOW. The rows below show them as Low independently of this
    // map.
    val load = if (low) mapOf("shin_calf" to MuscleLoad.HIGH, "knees" to MuscleLoad.MODERATE, "hip_flexors" to MuscleLoad.MODERATE)
               else mapOf("shin_calf" to MuscleLoad.LOW)

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Running Form", onBack = onBack)
        // weight(1f) gives this column the height left under the top bar, so only the content
        // scrolls while the bar stays in place.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Spacer(Modifier.height(4.dp))
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionLabel("Average cadence", color = ellavioCyan)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("$cadence", color = ellavioText, fontSize = 34.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.width(6.dp))
                        // The bottom padding lifts the unit label slightly above the bottom edge
                        // of the row, which the large number also aligns to.
                        Text("spm", color = ellavioTextMute, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 6.dp))
                        // This flexible spacer pushes the status badge to the right edge of the
                        // row.
                        Spacer(Modifier.weight(1f))
                        val c = if (low) ellavioRed else ellavioGreen
                        // The Int argument to RoundedCornerShape is a percentage, so 50 makes a
                        // pill shape. The background uses the same status colour at 15% opacity.
                        Box(Modifier.clip(RoundedCornerShape(50)).background(c.copy(alpha = 0.15f))
                            .padding(horizontal = 10.dp, vertical = 4.dp)) {
                            Text(if (low) "LOW" else "GOOD", color = c, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("Target 170–180 spm", color = ellavioTextDim, fontSize = 12.sp)
                }
            }
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionLabel("Where the load lands", color = ellavioCyan)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A fixed width of 110dp with a 20:43 ratio gives the figure a height of
                        // about 236dp (110 × 43 / 20 = 236.5).
                        MuscleMap(
                            load, Modifier.width(110.dp).aspectRatio(20f / 43f),
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Levels and colours here mirror the load map. Low cadence gives
                            // High/red for shin and calf and Moderate/orange for the other two,
                            // otherwise all three read Low in cyan.
                            LoadRow("Shin & calf", if (low) "High" else "Low", if (low) ellavioRed else ellavioCyan)
                            LoadRow("Knees", if (low) "Moderate" else "Low", if (low) ellavioOrange else ellavioCyan)
                            LoadRow("Hip flexors", if (low) "Moderate" else "Low", if (low) ellavioOrange else ellavioCyan)
                            Text("Low cadence → longer stride + harder braking → impact drives up the shin & calf.",
                                color = ellavioTextMute, fontSize = 11.sp)
                        }
                    }
                }
            }
            // The tip panel reuses the green accent at 10% opacity. Its text does not depend on
            // cadence, so it shows even when the badge reads GOOD.
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ellavioGreen.copy(alpha = 0.10f)).padding(14.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text("🏃", fontSize = 16.sp); Spacer(Modifier.width(10.dp))
                    Column {
                        Text("Coach Kura: Lift cadence ~5% toward 170. Shorter, quicker steps cut braking force and ease shin-splint / calf risk — same speed, less damage.",
                            color = ellavioText, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("▶ Try the 3-min cadence drill", color = ellavioBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one legend line: a 9dp dot in the given colour, the label taking the free width, and the
 * level uppercased in the same colour, so "Moderate" displays as MODERATE.
 */
@Composable
private fun LoadRow(label: String, level: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).clip(RoundedCornerShape(50)).background(color))
        Spacer(Modifier.width(8.dp))
        Text(label, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        Text(level.uppercase(), color = color, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
}

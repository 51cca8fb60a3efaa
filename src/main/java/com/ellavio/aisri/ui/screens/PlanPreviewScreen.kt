/*
 * Renders a fixed sixteen-week training plan from a hardcoded list. Nothing is loaded or computed.
 * The screen stacks three parts top to bottom: a top bar that calls onBack, a scrolling column of
 * cards with one card per week, and a button pinned to the bottom that calls onActivate. Neither
 * callback receives any data from the screen, so the caller decides what going back or activating
 * means.
 */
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
import androidx.compose.foundation.layout.size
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
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.pillarRunning

/**
 * Plan preview.
 *
 * Shows the proposed weekly schedule of the plan with each week's phase
 * (Base / Build / Peak / Taper) and mileage, a hero card, and an
 * "Activate plan" primary CTA.
 */
@Composable
fun PlanPreviewScreen(
    onBack: () -> Unit,
    onActivate: () -> Unit,
) {
    // This list is rebuilt on every recomposition because it is not remembered. Arguments are
    // positional: week number, phase label, mileage in km, and the colour of the phase label. All
    // weeks in a phase share one colour. Mileage peaks at 72 in week 11, and weeks 4 and 8 dip
    // below their neighbours.
    val weeks = listOf(
        PlanWeek(1, "Base",  42, pillarRunning),
        PlanWeek(2, "Base",  46, pillarRunning),
        PlanWeek(3, "Base",  50, pillarRunning),
        PlanWeek(4, "Base",  38, pillarRunning),
        PlanWeek(5, "Build", 54, ellavioBlue),
        PlanWeek(6, "Build", 58, ellavioBlue),
        PlanWeek(7, "Build", 62, ellavioBlue),
        PlanWeek(8, "Build", 48, ellavioBlue),
        PlanWeek(9, "Build", 64, ellavioBlue),
        PlanWeek(10,"Peak",  68, ellavioOrange),
        PlanWeek(11,"Peak",  72, ellavioOrange),
        PlanWeek(12,"Peak",  70, ellavioOrange),
        PlanWeek(13,"Peak",  66, ellavioOrange),
        PlanWeek(14,"Taper", 52, ellavioCyan),
        PlanWeek(15,"Taper", 38, ellavioCyan),
        PlanWeek(16,"Taper", 24, ellavioCyan),
    )

    // The outer column fills the screen and gives the bottom button a fixed place below the
    // scrolling area.
    Column(
        Modifier
            .fillMaxSize()
            .ellavioBg(),
    ) {
        DetailTopBar(title = "Plan preview", onBack = onBack)

        // Because of weight(1f), the scrolling column gets only the height left after the top bar
        // and the button. Without it, the scrolled content could take the full height and push the
        // button off screen. The spacing puts 14dp between each card.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Hero card
            EllavioCard(Modifier.fillMaxWidth()) {
                // This is static text. Its mention of Peak week 11 matches the list, where week 11
                // has the highest mileage at 72 km.
                Text("An adaptive Boston taper. Periodised load steps up to Peak week 11, then tapers into the goal on 17 Apr with reduced volume§and intensity.")
            }

            SectionLabel("Weekly schedule")

            // Each list entry becomes its own card, 16 in total. Every card is composed at once
            // because this is a plain Column, not a lazy list.
            weeks.forEach { row ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 40dp rounded badge holds the bare week number.
                        Box(
                            Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(ellavioSurfaceAlt),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${row.week}",
                                color = ellavioText,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.size(12.dp))
                        // weight(1f) lets this column take the remaining row width, which pushes
                        // the mileage text to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Week ${row.week}",
                                color = ellavioText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The phase label takes the row's colour, so week 10 shows "Peak" in
                            // ellavioOrange.
                            Text(
                                row.phase,
                                color = row.color,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Mileage is printed with a km suffix, so 42 becomes "42 km".
                        Text(
                            text = "${row.mileage} km",
                            color = ellavioTextDim,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // After the last card, the 14dp arrangement gap plus this 8dp spacer leaves 22dp at
            // the end of the scroll.
            Spacer(Modifier.height(8.dp))
        }

        // Primary CTA pinned at bottom
        Box(
            Modifier
                .fillMaxWidth()
                .padding(18.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(ellavioBlue)
                .clickable { onActivate() }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // In the modifier chain above, the first 18dp padding comes before clip and clickable,
            // so that margin stays outside the blue shape and the tap area. The trailing vertical
            // 16dp padding sits inside the shape around this label.
            Text(
                "Activate plan",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

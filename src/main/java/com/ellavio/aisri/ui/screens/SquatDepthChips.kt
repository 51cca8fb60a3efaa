/*
 * Draws one rounded, clickable chip per SQUAT_DEPTH entry inside a flow row, with the selection
 * held in the shared squatDepth state as the chosen slug. Tapping a chip writes its slug there,
 * which recomposes every chip; chips whose slug matches are filled with the step colour and show
 * white text, the rest use the surface and outline colours with dim text.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioTextDim

internal class SquatDepthChips(
    private val step: AStep,
    private val squatDepth: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        SQUAT_DEPTH.forEach { (slug, label) ->
            val selected = squatDepth.value == slug
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) step.color else ellavioSurfaceAlt)
                    .border(
                        1.dp,
                        if (selected) step.color else ellavioOutline,
                        RoundedCornerShape(50)
                    )
                    .clickable { squatDepth.value = slug }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    label,
                    color = if (selected) Color.White else ellavioTextDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

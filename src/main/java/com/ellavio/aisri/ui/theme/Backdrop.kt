package com.ellavio.aisri.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind

/**
 * Ellavio screen-stage background. Paints the active scheme's `bg` behind the
 * screen content; it reads only EllavioThemeState.
 */
fun Modifier.ellavioBg(): Modifier = this.drawBehind {
    // The scheme is read in the draw phase, so a theme flip redraws this without recomposing.
    drawRect(EllavioThemeState.scheme.bg)
}

/*
 * Draws a fixed placeholder route scaled to the canvas: two joined cubic curves from (10%, 75%) to
 * (92%, 25%) of the width and height, stroked blue with round caps. A green dot marks the start
 * and a red dot marks the end.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioRed

internal fun fauxMapDraw(scope: DrawScope) {
    val w = scope.size.width
    val h = scope.size.height
    val path =
        Path().apply {
            moveTo(w * 0.10f, h * 0.75f)
            cubicTo(w * 0.30f, h * 0.35f, w * 0.45f, h * 0.85f, w * 0.60f, h * 0.50f)
            cubicTo(w * 0.78f, h * 0.22f, w * 0.72f, h * 0.10f, w * 0.92f, h * 0.25f)
        }
    scope.drawPath(path, ellavioBlue, style = Stroke(width = 9f, cap = StrokeCap.Round))
    // The dot centres repeat the path's end points, so these coordinates must change together. The
    // stroke width and radius are fixed pixels and do not scale with the canvas.
    scope.drawCircle(ellavioGreen, radius = 12f, center = Offset(w * 0.10f, h * 0.75f))
    scope.drawCircle(ellavioRed, radius = 12f, center = Offset(w * 0.92f, h * 0.25f))
}

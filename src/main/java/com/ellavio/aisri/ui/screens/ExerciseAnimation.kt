/*
 * Draws looping stick-figure demonstrations of exercises on a Compose Canvas. moveFor picks a Move
 * from keywords in a drill's name and category, and keyframes supplies two poses for that move in
 * normalized 0..1 coordinates. ExerciseAnimation runs an endless 0..1 timer, blends the two poses
 * with lerpPose, and hands the result to the DrawScope helpers, which map normalized points to
 * pixels through px. Hold moves (PLANK, BALANCE) instead show the halfway pose with a small
 * vertical sway, plus a corner ring that fills as the timer runs.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.ellavio.aisri.data.api.Drill

// ---------- Stick-figure exercise demonstrations (Compose Canvas) ----------
// Each Move is a pair of keyframe poses; the figure animates between them in a
// loop.

private data class Pose(
    val head: Offset,
    val shoulder: Offset,
    val hand: Offset,
    val hip: Offset,
    val knee: Offset,
    val ankle: Offset,
    val toe: Offset,
    // optional second (back) leg for split / staggered poses
    val knee2: Offset? = null,
    val ankle2: Offset? = null,
    val toe2: Offset? = null
)

/**
 * Straight-line blend: t=0 gives a and t=1 gives b. For example, a.x=.30, b.x=.50 and t=.5 give
 * x=.40.
 */
private fun lerp(a: Offset, b: Offset, t: Float) = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
/**
 * Yields null unless both poses carry the point, so a back leg is drawn only when both keyframes
 * define it.
 */
private fun lerpOrNull(a: Offset?, b: Offset?, t: Float) = if (a != null && b != null) lerp(a, b, t) else null

/**
 * Every joint uses the same t, and the arguments follow the Pose constructor's positional order.
 */
private fun lerpPose(a: Pose, b: Pose, t: Float) = Pose(
    lerp(a.head, b.head, t), lerp(a.shoulder, b.shoulder, t), lerp(a.hand, b.hand, t),
    lerp(a.hip, b.hip, t), lerp(a.knee, b.knee, t), lerp(a.ankle, b.ankle, t), lerp(a.toe, b.toe, t),
    lerpOrNull(a.knee2, b.knee2, t), lerpOrNull(a.ankle2, b.ankle2, t), lerpOrNull(a.toe2, b.toe2, t)
)

// Map a drill to a movement category by keywords.
fun moveFor(drill: Drill): Move {
    // Name and category are joined so that a keyword in either one matches, and lowercased so
    // matching ignores case; all keywords below are lowercase.
    val n = "${drill.name} ${drill.category}".lowercase()
    // Matching is by substring, not whole word, so "stand" also matches "standing".
    fun has(vararg ss: String) = ss.any { n.contains(it) }
    // The first matching branch wins, so branch order settles overlaps: "Split Squat" becomes
    // LUNGE before reaching SQUAT, and "Single-leg deadlift" becomes HINGE before reaching
    // BALANCE.
    return when {
        has("split squat", "lunge", "step up", "step-up", "skater") -> Move.LUNGE
        has("bridge", "hip thrust") -> Move.BRIDGE
        has("deadlift", "rdl", "hinge", "good morning", "kickback", "pull-through") -> Move.HINGE
        has("calf", "heel raise", "toe raise") -> Move.CALF
        // "hold" sends any drill naming a hold here, so "Wall sit hold" becomes PLANK rather than
        // SQUAT.
        has("plank", "hold", "bird dog", "side plank", "dead hang", "hollow", "superman") -> Move.PLANK
        has("dead bug", "leg raise", "crunch", "sit-up", "sit up", "bicycle", "flutter", "core", "knee drive", "mountain") ->
            Move.CORE
        has("push", "press", "dip") -> Move.PUSHUP
        has("balance", "single leg", "single-leg", "stability", "stork", "airplane", "y-balance", "stand") ->
            Move.BALANCE
        // Everything reaching this point with "sit" lands here; the else branch also falls back to
        // SQUAT.
        has("squat", "wall sit", "sit") -> Move.SQUAT
        else -> Move.SQUAT
    }
}

/**
 * Each pair is (start pose, end pose). x runs left to right and y top to bottom because Canvas y
 * grows downward, so feet sit near .90, just above the ground line at .92.
 */
private fun keyframes(move: Move): Pair<Pose, Pose> = when (move) {
    // SQUAT keeps the ankle and toe fixed while the head drops from .14 to .30, the hip moves back
    // from .37 to .30, and the hand reaches forward to .58.
    Move.SQUAT -> Pose(Offset(.37f, .14f), Offset(.37f, .24f), Offset(.31f, .46f),
        Offset(.37f, .46f), Offset(.37f, .68f), Offset(.37f, .90f), Offset(.46f, .90f)) to
        Pose(Offset(.38f, .30f), Offset(.36f, .40f), Offset(.58f, .42f),
            Offset(.30f, .60f), Offset(.50f, .72f), Offset(.37f, .90f), Offset(.46f, .90f))
    // LUNGE and BALANCE pass ten points, so they are the only moves drawn with a second leg.
    Move.LUNGE -> Pose(Offset(.40f, .14f), Offset(.40f, .24f), Offset(.40f, .46f),
        Offset(.40f, .46f), Offset(.30f, .68f), Offset(.26f, .90f), Offset(.18f, .90f),
        Offset(.52f, .66f), Offset(.58f, .90f), Offset(.66f, .90f)) to
        Pose(Offset(.40f, .26f), Offset(.40f, .36f), Offset(.40f, .56f),
            Offset(.40f, .58f), Offset(.28f, .78f), Offset(.26f, .90f), Offset(.18f, .90f),
            Offset(.56f, .76f), Offset(.62f, .90f), Offset(.70f, .90f))
    // BRIDGE lies on the floor; mainly the hip moves, rising from y .82 to .62.
    Move.BRIDGE -> Pose(Offset(.16f, .80f), Offset(.28f, .82f), Offset(.22f, .90f),
        Offset(.52f, .82f), Offset(.66f, .66f), Offset(.74f, .88f), Offset(.82f, .88f)) to
        Pose(Offset(.16f, .80f), Offset(.28f, .82f), Offset(.22f, .90f),
            Offset(.52f, .62f), Offset(.66f, .60f), Offset(.74f, .88f), Offset(.82f, .88f))
    Move.HINGE -> Pose(Offset(.40f, .16f), Offset(.40f, .26f), Offset(.40f, .48f),
        Offset(.40f, .48f), Offset(.40f, .70f), Offset(.40f, .90f), Offset(.49f, .90f)) to
        Pose(Offset(.20f, .34f), Offset(.28f, .38f), Offset(.22f, .62f),
            Offset(.52f, .50f), Offset(.48f, .70f), Offset(.44f, .90f), Offset(.53f, .90f))
    Move.CALF -> Pose(Offset(.40f, .18f), Offset(.40f, .28f), Offset(.34f, .50f),
        Offset(.40f, .50f), Offset(.40f, .70f), Offset(.40f, .88f), Offset(.50f, .90f)) to
        Pose(Offset(.40f, .10f), Offset(.40f, .20f), Offset(.34f, .42f),
            Offset(.40f, .42f), Offset(.40f, .64f), Offset(.42f, .82f), Offset(.50f, .90f))
    // These frames differ by only .02 in y, and as a hold only their midpoint is ever drawn.
    Move.PLANK -> Pose(Offset(.22f, .60f), Offset(.30f, .64f), Offset(.26f, .82f),
        Offset(.54f, .70f), Offset(.70f, .78f), Offset(.84f, .84f), Offset(.90f, .86f)) to
        Pose(Offset(.22f, .62f), Offset(.30f, .66f), Offset(.26f, .82f),
            Offset(.54f, .68f), Offset(.70f, .76f), Offset(.84f, .82f), Offset(.90f, .84f))
    // CORE swings the leg upward, moving the toe from y .64 to .22.
    Move.CORE -> Pose(Offset(.18f, .60f), Offset(.30f, .62f), Offset(.16f, .54f),
        Offset(.58f, .64f), Offset(.74f, .62f), Offset(.86f, .64f), Offset(.92f, .64f)) to
        Pose(Offset(.18f, .60f), Offset(.30f, .62f), Offset(.20f, .40f),
            Offset(.58f, .64f), Offset(.66f, .44f), Offset(.72f, .28f), Offset(.76f, .22f))
    Move.PUSHUP -> Pose(Offset(.20f, .56f), Offset(.30f, .58f), Offset(.30f, .82f),
        Offset(.54f, .62f), Offset(.72f, .70f), Offset(.86f, .80f), Offset(.90f, .82f)) to
        Pose(Offset(.20f, .70f), Offset(.30f, .72f), Offset(.30f, .82f),
            Offset(.54f, .74f), Offset(.72f, .80f), Offset(.86f, .84f), Offset(.90f, .85f))
    Move.BALANCE -> Pose(Offset(.40f, .14f), Offset(.40f, .24f), Offset(.34f, .44f),
        Offset(.40f, .48f), Offset(.40f, .70f), Offset(.40f, .90f), Offset(.49f, .90f),
        Offset(.52f, .58f), Offset(.46f, .66f), Offset(.54f, .66f)) to
        Pose(Offset(.42f, .14f), Offset(.42f, .24f), Offset(.50f, .40f),
            Offset(.42f, .48f), Offset(.42f, .70f), Offset(.42f, .90f), Offset(.51f, .90f),
            Offset(.56f, .56f), Offset(.62f, .62f), Offset(.70f, .60f))
}

/**
 * Hold moves get a longer cycle, a static midpoint pose and the timer ring.
 */
private fun isHold(move: Move) = move == Move.PLANK || move == Move.BALANCE

@Composable
fun ExerciseAnimation(move: Move, accent: Color, modifier: Modifier = Modifier) {
    val (a, b) = keyframes(move)
    // t rises linearly from 0 to 1 every 2000 ms (2600 for holds), then restarts and jumps back to
    // 0.
    val tr = rememberInfiniteTransition(label = "ex")
    val t by tr.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(if (isHold(move)) 2600 else 2000, easing = LinearEasing), RepeatMode.Restart),
        label = "t"
    )
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF101A2A), Color(0xFF18283F))))
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Cosine turns the sawtooth into a smooth out-and-back. ease is 0 at t=0 and t=1 and 1
            // at t=.5, so the pose is back at its start when t jumps, and no snap is seen. At
            // t=.25, ease is .5.
            val ease = ((1f - kotlin.math.cos(t * 2 * Math.PI)) / 2.0).toFloat() // smooth in-out 0..1..0
            // Sine is also continuous across the restart. At t=.25 the figure sits .012 lower, at
            // t=.75 .012 higher.
            val sway = (Math.sin(t * 2 * Math.PI)).toFloat() * 0.012f             // gentle idle sway for holds
            // A hold shows the 0.5 blend of its two frames, moved by the sway.
            val pose = if (isHold(move)) lerpPose(a, b, 0.5f).shiftY(sway) else lerpPose(a, b, ease)
            // Ground is drawn first so the figure paints over it; the ring comes last.
            drawGround(accent)
            drawFigure(pose, accent)
            if (isHold(move)) drawHoldRing(t, accent)
        }
    }
}

/**
 * Moves every point vertically by d; the optional back-leg points stay null when absent.
 */
private fun Pose.shiftY(d: Float) = Pose(
    head.copy(y = head.y + d), shoulder.copy(y = shoulder.y + d), hand.copy(y = hand.y + d),
    hip.copy(y = hip.y + d), knee.copy(y = knee.y + d), ankle.copy(y = ankle.y + d), toe.copy(y = toe.y + d),
    knee2?.copy(y = knee2.y + d), ankle2?.copy(y = ankle2.y + d), toe2?.copy(y = toe2.y + d)
)

/**
 * Padding is 10% of the smaller side on every edge. x and y scale independently, so the figure
 * stretches with the canvas aspect. On a 400x300 canvas, pad is 30, w is 340 and h is 240, so
 * (.5,.5) maps to (200,150).
 */
private fun DrawScope.px(n: Offset): Offset {
    val pad = size.minDimension * 0.10f
    val w = size.width - pad * 2
    val h = size.height - pad * 2
    return Offset(pad + n.x * w, pad + n.y * h)
}

private fun DrawScope.drawGround(accent: Color) {
    // The ground's y goes through px to line up with the feet, but its x span uses the raw width
    // from 6% to 94%.
    val y = px(Offset(0f, .92f)).y
    drawLine(
        accent.copy(alpha = 0.25f),
        Offset(size.width * 0.06f, y), Offset(size.width * 0.94f, y),
        strokeWidth = size.minDimension * 0.01f, cap = StrokeCap.Round
    )
}

/**
 * The px conversion happens here, so callers pass normalized points.
 */
private fun DrawScope.limb(from: Offset, to: Offset, color: Color, w: Float) {
    drawLine(color, px(from), px(to), strokeWidth = w, cap = StrokeCap.Round)
}

private fun DrawScope.joint(at: Offset, color: Color, r: Float) = drawCircle(color, r, px(at))

private fun DrawScope.drawFigure(p: Pose, accent: Color) {
    // Widths and radii scale with the smaller side, so thickness tracks the canvas size.
    val limbW = size.minDimension * 0.040f
    val dim = accent.copy(alpha = 0.45f)
    // back (dim) leg for staggered poses
    if (p.knee2 != null && p.ankle2 != null && p.toe2 != null) {
        limb(p.hip, p.knee2, dim, limbW)
        limb(p.knee2, p.ankle2, dim, limbW)
        limb(p.ankle2, p.toe2, dim, limbW)
    }
    // front leg
    limb(p.hip, p.knee, accent, limbW)
    limb(p.knee, p.ankle, accent, limbW)
    limb(p.ankle, p.toe, accent, limbW)
    // torso + arms
    limb(p.hip, p.shoulder, accent, limbW)
    limb(p.shoulder, p.hand, accent, limbW)
    // joints
    val j = size.minDimension * 0.022f
    // Dots are drawn only at the hip, knee and shoulder.
    joint(p.hip, accent, j)
    joint(p.knee, accent, j)
    joint(p.shoulder, accent, j)
    // head
    drawCircle(accent, size.minDimension * 0.052f, px(p.head))
}

/** Circular hold-timer ring drawn in the corner of hold drills. */
private fun DrawScope.drawHoldRing(t: Float, accent: Color) {
    // The ring centre uses the full canvas fractions directly, not px, so it ignores the figure
    // padding.
    val c = Offset(size.width * 0.84f, size.height * 0.18f)
    val r = size.minDimension * 0.085f
    drawCircle(accent.copy(alpha = 0.20f), r, c, style = Stroke(width = size.minDimension * 0.018f))
    // -90 degrees starts the arc at 12 o'clock, and it sweeps clockwise with t. At t=.5 it covers
    // 180 degrees; it becomes a full circle at t=1 and empties on restart.
    drawArc(
        accent, startAngle = -90f, sweepAngle = t * 360f, useCenter = false,
        topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
        style = Stroke(width = size.minDimension * 0.018f, cap = StrokeCap.Round)
    )
}

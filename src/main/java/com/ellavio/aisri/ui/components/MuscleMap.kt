package com.ellavio.aisri.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

// The anatomical muscle map, drawn from the MuscleRegions polygons. Letterboxed into the
// 200×430 coordinate space so placement stays body-true at any composable size.

// ── palette: base tone, outline, skin ─────────────────────────────────────────
private val BaseTone = Color(0xFFBE6B52)
private val Outline = Color(0xFF7A3D30)
private val Skin = Color(0xFFC98A6A)

// Region polygons parse once, cached.
private val FrontPaths: Map<String, List<Path>> by lazy {
    MuscleRegions.FRONT.mapValues { (_, polys) -> polys.map(::polygonPath) }
}
private val BackPaths: Map<String, List<Path>> by lazy {
    MuscleRegions.BACK.mapValues { (_, polys) -> polys.map(::polygonPath) }
}

/**
 * Anatomical body map for one [view]. [load] maps muscle ids to a [MuscleLoad]; ids that
 * resolve to no drawable region are ignored. Order-independent: the strongest load always
 * wins where ids land on the same region.
 */
@Composable
fun MuscleMap(
    load: Map<String, MuscleLoad>,
    modifier: Modifier = Modifier,
    view: MuscleView = MuscleView.FRONT,
    // true = faint base tone on even unloaded regions (the static preview look);
    // false = the live map — recessive until something is actually loaded
    showAllRegions: Boolean = false,
) {
    Canvas(modifier) {
        val baseW = 200f
        val baseH = 430f
        // The smaller axis ratio wins, so the figure fits whole and keeps its 200×430 proportion.
        // For a 300×430 canvas, scale = min(1.5, 1.0) = 1.0, offsetX = (300 − 200) / 2 = 50 and
        // offsetY = 0.
        val scale = minOf(size.width / baseW, size.height / baseH)
        val offsetX = (size.width - baseW * scale) / 2f
        val offsetY = (size.height - baseH * scale) / 2f
        // Translate comes before scale, so a point p lands at offset + p × scale. In the other
        // order the centring offset would be multiplied by the scale too.
        withTransform({
            translate(left = offsetX, top = offsetY)
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
        }) {
            when (view) {
                MuscleView.FRONT -> drawFront(load, showAllRegions)
                MuscleView.BACK -> drawBack(load, showAllRegions)
                // any other view draws nothing here; MuscleMapFrontBack puts two figures side by side
                else -> Unit
            }
        }
    }
}

/**
 * BOTH-view composer: a front and a back figure side by side, each an independent,
 * self-contained figure.
 */
@Composable
fun MuscleMapFrontBack(
    load: Map<String, MuscleLoad>,
    modifier: Modifier = Modifier,
    showAllRegions: Boolean = true,
) {
    // 200/430 ≈ 0.465 matches the drawing space, so each figure fills its cell without letterbox
    // margins.
    val figureAspect = 200f / 430f
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MuscleMap(
            load,
            Modifier.weight(1f).aspectRatio(figureAspect),
            MuscleView.FRONT,
            showAllRegions,
        )
        MuscleMap(
            load,
            Modifier.weight(1f).aspectRatio(figureAspect),
            MuscleView.BACK,
            showAllRegions,
        )
    }
}

// ── per-region intensity: NONE base tone, LOW blue, MODERATE amber, HIGH red ──
private fun loadColor(l: MuscleLoad): Color = when (l) {
    MuscleLoad.NONE -> BaseTone
    MuscleLoad.LOW -> Color(0xFF3DA9C7)
    MuscleLoad.MODERATE -> Color(0xFFFBBF24)
    MuscleLoad.HIGH -> Color(0xFFE24B4A)
}

/** Draw painter for a load map: resolve each muscle through MuscleRegions.ALIASES, then keep
 * the strongest value that lands on a real front or back region. Ids that resolve to no region
 * are dropped. Order-independent. */
private fun regionLoads(load: Map<String, MuscleLoad>): Map<String, MuscleLoad> {
    val out = HashMap<String, MuscleLoad>()
    load.forEach { (muscle, l) ->
        var canonical: String? = muscle
        // The alias lookup can return null. The takeIf below then drops that id, because null is
        // neither a FRONT nor a BACK region.
        if (canonical in MuscleRegions.ALIASES) canonical = MuscleRegions.ALIASES[canonical]
        val region = canonical?.takeIf { it in MuscleRegions.FRONT || it in MuscleRegions.BACK }
        // adopt the first value for a region; replace only when a stronger one appears
        region?.let { out[it] = out[it]?.let { prev -> if (l.ordinal > prev.ordinal) l else prev } ?: l }
    }
    return out
}

/**
 * The loaded muscles this map CANNOT paint in the selected [views]: either not mapped to any
 * drawable region, or mapped to a region that the chosen views do not draw. Order-independent
 * and independent of [regionLoads]. An id whose alias resolves to null is judged as a FRONT
 * region.
 */
fun unplacedMuscleIds(
    load: Map<String, MuscleLoad>,
    views: Set<MuscleView> = setOf(MuscleView.FRONT, MuscleView.BACK),
): List<String> {
    // Insertion order follows the iteration order of load, so callers get ids in the same order
    // they were given.
    val out = LinkedHashMap<String, MuscleLoad>()
    for ((muscle, l) in load) {
        // NONE loads are never reported, even when their id maps to no region.
        if (l == MuscleLoad.NONE) continue
        val canonical = if (muscle in MuscleRegions.ALIASES) MuscleRegions.ALIASES[muscle] else muscle
        val visible = when {
            // This differs from regionLoads, which silently drops a null alias. Here such an id
            // counts as placed whenever FRONT is among the views.
            canonical == null -> MuscleView.FRONT in views // unknown → treat as front-only
            canonical in MuscleRegions.FRONT -> MuscleView.FRONT in views
            canonical in MuscleRegions.BACK -> MuscleView.BACK in views
            else -> false // unrecognized canonical id → unplaced
        }
        if (!visible) out[muscle] = l
    }
    return out.keys.toList()
}

// region visibility: preview (showAll) paints everything; live, recessive until loaded
private fun levelOf(m: Map<String, MuscleLoad>, k: String) = m[k] ?: MuscleLoad.NONE
private fun shown(showAll: Boolean, m: Map<String, MuscleLoad>, k: String) =
    showAll || levelOf(m, k) != MuscleLoad.NONE

// color for a raw (unresolved) load key
private fun legacyColor(m: Map<String, MuscleLoad>, k: String) = loadColor(m[k] ?: MuscleLoad.NONE)

// closed polygon through the given points
internal fun polygonPath(points: List<Offset>): Path = Path().apply {
    // An empty list yields a path with only close(), which draws nothing. A single point draws
    // nothing visible either.
    points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
    close()
}

private fun DrawScope.fill(paths: List<Path>?, color: Color) {
    // A region missing from the path maps gives null here, and nothing is drawn for it.
    paths?.forEach { drawPath(it, color) }
}
private fun DrawScope.outline(paths: List<Path>?) {
    paths?.forEach { drawPath(it, Outline, style = Stroke(width = 0.8f)) }
}

// ── shared pieces (both views) ────────────────────────────────────────────────
private fun tapered(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, x4: Float, y4: Float): Path =
    Path().apply { moveTo(x1, y1); lineTo(x2, y2); lineTo(x3, y3); lineTo(x4, y4); close() }
private fun torsoPath() = Path().apply {
    moveTo(58f, 66f)
    quadraticTo(100f, 58f, 142f, 66f)
    lineTo(120f, 190f)
    quadraticTo(100f, 200f, 80f, 190f)
    close()
}

// thighs — one trapezoid per leg, flanks curved
private fun thighPaths(): List<Path> = listOf(
    Path().apply { moveTo(82f, 208f); quadraticTo(76f, 250f, 84f, 296f); lineTo(99f, 294f); quadraticTo(101f, 248f, 99f, 210f); close() },
    Path().apply { moveTo(118f, 208f); quadraticTo(124f, 250f, 116f, 296f); lineTo(101f, 294f); quadraticTo(99f, 248f, 101f, 210f); close() },
)

private fun DrawScope.drawUpperBody(torso: Path) {
    drawOval(Skin, Offset(81f, 7f), Size(38f, 46f))                  // head
    drawRect(Color(0xFFB06A4E), Offset(90f, 50f), Size(20f, 15f))    // neck
    drawPath(torso, BaseTone)                                         // quilted torso
    // shoulder caps
    drawOval(Color(0xFFC06B50), Offset(45f, 73f), Size(30f, 34f))
    drawOval(Color(0xFFC06B50), Offset(125f, 73f), Size(30f, 34f))
    // arms (outer edge curved)
    val left = Path().apply { moveTo(48f, 96f); quadraticTo(42f, 150f, 50f, 200f); lineTo(60f, 200f); quadraticTo(60f, 150f, 64f, 100f); close() }
    val right = Path().apply { moveTo(152f, 96f); quadraticTo(158f, 150f, 150f, 200f); lineTo(140f, 200f); quadraticTo(140f, 150f, 136f, 100f); close() }
    drawPath(left, BaseTone); drawPath(right, BaseTone)
    drawOval(Skin, Offset(44f, 198f), Size(16f, 20f))                // hands
    drawOval(Skin, Offset(140f, 198f), Size(16f, 20f))
    drawPath(tapered(80f, 188f, 120f, 188f, 118f, 214f, 82f, 214f), Color(0xFFB5654D)) // hip shadow
}

// ── FRONT ─────────────────────────────────────────────────────────────────────
private fun DrawScope.drawFront(load: Map<String, MuscleLoad>, showAll: Boolean) {
    val m = regionLoads(load)
    val torso = torsoPath()
    drawUpperBody(torso)
    // loaded regions override the quilted backdrop: shoulders / chest / core
    listOf("shoulders", "chest", "core").filter { shown(showAll, m, it) }
        .forEach { fill(FrontPaths[it], loadColor(levelOf(m, it))) }
    val thigh = thighPaths()
    // The quads region replaces the plain thigh trapezoids only while it is shown. Otherwise the
    // thighs are filled with BaseTone.
    if (shown(showAll, m, "quads")) fill(FrontPaths["quads"], loadColor(levelOf(m, "quads")))
    else fill(thigh, BaseTone)
    // joints: circles at the knees
    drawOval(legacyColor(load, "knees"), Offset(81f, 292f), Size(20f, 18f))
    drawOval(legacyColor(load, "knees"), Offset(99f, 292f), Size(20f, 18f))
    // Tibialis is filled regardless of showAll or load, in BaseTone when unloaded.
    fill(FrontPaths["tibialis"], loadColor(levelOf(m, "tibialis"))) // shin tone
    drawOval(Color(0xFFB06A4E), Offset(78f, 382f), Size(20f, 14f))   // feet
    drawOval(Color(0xFFB06A4E), Offset(102f, 382f), Size(20f, 14f))
    // hip flexors: warm only when something loads them (no outline either way)
    if ((load["hip_flexors"] ?: MuscleLoad.NONE) != MuscleLoad.NONE) {
        drawOval(legacyColor(load, "hip_flexors"), Offset(80f, 210f), Size(16f, 22f))
        drawOval(legacyColor(load, "hip_flexors"), Offset(104f, 210f), Size(16f, 22f))
    }
    // divider lines (quilt read + abdominal segments) and outlines
    val l = Outline
    // The dividers and outlines are drawn after every fill so they stay on top.
    drawLine(l, Offset(100f, 78f), Offset(100f, 186f), strokeWidth = 1f)
    drawLine(l, Offset(84f, 120f), Offset(116f, 120f), strokeWidth = 1f)
    drawLine(l, Offset(84f, 148f), Offset(116f, 148f), strokeWidth = 1f)
    drawLine(l, Offset(84f, 172f), Offset(116f, 172f), strokeWidth = 1f)
    drawPath(torso, l, style = Stroke(width = 1f))
    // This outlines whichever shape was filled above, so the stroke matches the visible thigh.
    outline(if (shown(showAll, m, "quads")) FrontPaths["quads"] else thigh)
    if (showAll) (listOf("shoulders", "chest", "core", "tibialis")).forEach { outline(FrontPaths[it]) }
}

// ── BACK ──────────────────────────────────────────────────────────────────────
private fun DrawScope.drawBack(load: Map<String, MuscleLoad>, showAll: Boolean) {
    val m = regionLoads(load)
    val torso = torsoPath()
    drawUpperBody(torso)
    val thigh = thighPaths()
    // The thighs go down first. Hamstrings, when shown, are filled over them further down.
    fill(thigh, BaseTone)
    drawOval(BaseTone, Offset(81f, 292f), Size(20f, 18f))            // knees: plain ovals
    drawOval(BaseTone, Offset(99f, 292f), Size(20f, 18f))
    // Calves are always filled, in BaseTone when unloaded. Their outline appears only in the
    // preview look.
    fill(BackPaths["calves"], loadColor(levelOf(m, "calves")))
    drawOval(Color(0xFFB06A4E), Offset(78f, 382f), Size(20f, 14f))   // feet
    drawOval(Color(0xFFB06A4E), Offset(102f, 382f), Size(20f, 14f))
    // hamstrings, glutes, upperback above them
    val backRegions = listOf("upperback", "glutes", "hamstrings")
        .filter { shown(showAll, m, it) }
    // These fill after the calves and thighs, so these regions stay on top of the leg backdrop.
    backRegions.forEach { fill(BackPaths[it], loadColor(levelOf(m, it))) }
    val l = Outline
    drawLine(l, Offset(100f, 68f), Offset(100f, 188f), strokeWidth = 1f)
    drawPath(torso, l, style = Stroke(width = 1f))
    // The plain thigh outline is skipped when hamstrings are shown, since their own outline
    // follows.
    if (shown(showAll, m, "hamstrings").not()) outline(thigh)
    backRegions.forEach { outline(BackPaths[it]) }
    if (showAll) outline(BackPaths["calves"])
}

// ── previews ──────────────────────────────────────────────────────────────────
@Preview(showBackground = true)
@Composable
private fun MuscleMapFrontPreview() {
    MuscleMap(
        PreviewLoads,
        Modifier.width(160.dp).aspectRatio(200f / 430f),
        MuscleView.FRONT,
        showAllRegions = true,
    )
}

@Preview(showBackground = true)
@Composable
private fun MuscleMapBackPreview() {
    MuscleMap(
        PreviewLoads,
        Modifier.width(160.dp).aspectRatio(200f / 430f),
        MuscleView.BACK,
        showAllRegions = true,
    )
}

@Preview(showBackground = true, name = "Front & back side-by-side")
@Composable
private fun MuscleMapFrontBackPreview() {
    MuscleMapFrontBack(PreviewLoads)
}

@Preview(showBackground = true, name = "Live map with legacy tags (default)")
@Composable
private fun MuscleMapLegacyPreview() {
    MuscleMap(
        mapOf(
            "shin_calf" to MuscleLoad.HIGH,
            "knees" to MuscleLoad.MODERATE,   // isolated joint disk
            "hip_flexors" to MuscleLoad.MODERATE, // isolated joint disk
        ),
        Modifier.width(110.dp).aspectRatio(200f / 430f),
    )
}

// loaded regions read amber/red, rest recessive
private val PreviewLoads = mapOf(
    "glutes" to MuscleLoad.HIGH,
    "hamstrings" to MuscleLoad.HIGH,
    "calves" to MuscleLoad.HIGH,
    "quads" to MuscleLoad.MODERATE,
    "core" to MuscleLoad.HIGH,
)

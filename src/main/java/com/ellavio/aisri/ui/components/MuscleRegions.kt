package com.ellavio.aisri.ui.components

import androidx.compose.ui.geometry.Offset

/** How hard a muscle is loaded; the order (ordinal) is the strength, NONE weakest. */
enum class MuscleLoad { NONE, LOW, MODERATE, HIGH }

/** Which side of the body a MuscleMap draws. */
enum class MuscleView { FRONT, BACK }

/**
 * The paintable muscle regions of MuscleMap, as polygons in its 200×430 drawing space (left and
 * right side each one polygon), and the aliases that turn other muscle ids into region ids.
 */
object MuscleRegions {
    // The right side of the body is the left side mirrored on the centre line x = 100.
    private fun pair(vararg p: Pair<Float, Float>): List<List<Offset>> {
        val left = p.map { Offset(it.first, it.second) }
        return listOf(left, left.map { Offset(200f - it.x, it.y) })
    }

    val FRONT: Map<String, List<List<Offset>>> = mapOf(
        "shoulders" to pair(46f to 84f, 58f to 73f, 74f to 76f, 72f to 100f, 56f to 106f, 46f to 98f),
        "chest" to pair(64f to 80f, 99f to 78f, 99f to 116f, 80f to 118f, 66f to 106f),
        "core" to listOf(listOf(Offset(84f, 122f), Offset(116f, 122f), Offset(117f, 184f),
            Offset(100f, 190f), Offset(83f, 184f))),
        "quads" to pair(82f to 210f, 98f to 212f, 99f to 292f, 86f to 294f, 78f to 250f),
        "tibialis" to pair(84f to 312f, 98f to 312f, 96f to 380f, 86f to 380f),
    )

    val BACK: Map<String, List<List<Offset>>> = mapOf(
        "upperback" to listOf(listOf(Offset(62f, 72f), Offset(138f, 72f), Offset(130f, 130f),
            Offset(100f, 140f), Offset(70f, 130f))),
        "glutes" to pair(80f to 192f, 99f to 194f, 99f to 226f, 84f to 226f, 78f to 210f),
        "hamstrings" to pair(82f to 228f, 99f to 228f, 99f to 292f, 86f to 294f, 79f to 258f),
        "calves" to pair(82f to 312f, 99f to 312f, 97f to 350f, 90f to 380f, 84f to 350f),
    )

    /**
     * Other ids of the app mapped to a region. A null value marks an id that MuscleMap draws by
     * itself on the front figure (the knee and hip-flexor disks), not through a region.
     */
    val ALIASES: Map<String, String?> = mapOf(
        "shin_calf" to "tibialis",
        "knees" to null,
        "hip_flexors" to null,
    )
}

package com.ellavio.aisri.ui.screens.workouts

/**
 * Reference to an entry by its optional [parent] index and its index [idx].
 */
internal data class Ref(val parent: Int?, val idx: Int)

package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * A toggle callback that stores the new value in the shared toggle map under the triple's key.
 */
internal class TriplePreferenceToggle(
    private val state: SnapshotStateMap<String, Boolean>,
    private val triple: Triple<String, String, Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(on: Boolean) {
        // Only the triple's first element is used, as the key. The other two are ignored here.
        state[triple.first] = on
    }
}

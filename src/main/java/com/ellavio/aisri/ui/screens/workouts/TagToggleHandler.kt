/*
 * Builds a callback that toggles tag k in the tag list, removing it if present and adding it
 * otherwise, then sets dirty to true.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun tagToggleHandler(k: String, tags: SnapshotStateList<String>, dirty: MutableState<Boolean>): () -> Unit = {
    if (k in tags) tags.remove(k) else tags.add(k)
    dirty.value = true
}

package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Adds a rest set to the workout and closes the add-set menu.
internal class AddRestSetAction(
    private val sets: SnapshotStateList<BuildSet>,
    private val addSetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call appends another rest set after all existing sets, so repeated taps add
        // duplicates.
        sets.add(BuildSet("rest"))
        addSetOpen.value = false
    }
}

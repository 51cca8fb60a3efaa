package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Adds a preset strides set to the workout and closes the add-set menu.
internal class AddStridesSetAction(
    private val sets: SnapshotStateList<BuildSet>,
    private val addSetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The preset fields are set inside apply before add, so the list never holds a strides set
        // without them.
        sets.add(BuildSet("strides").apply { effort = "Fast Reps"; byTime = true; reps = "4"; dist = "0.33" })
        addSetOpen.value = false
    }
}

/*
 * Builds the callback that confirms leaving the workout screen. It hides the exit prompt, then
 * chooses a branch by step count. With steps, it hands all form state to saveWorkout together with
 * editId and onSaved. With no steps, it calls onBack.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ellavio.aisri.data.api.WorkoutStep
import kotlinx.coroutines.CoroutineScope

internal fun workoutExitHandler(
    onBack: () -> Unit,
    showExit: MutableState<Boolean>,
    steps: SnapshotStateList<WorkoutStep>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    tags: SnapshotStateList<String>,
    name: MutableState<String>,
    sport: MutableState<String>,
    desc: MutableState<String>,
    editId: String?,
    onSaved: (String) -> Unit,
    dirty: MutableState<Boolean>
): () -> Unit {
    // When steps exist, onBack is not called here, so what happens after saving depends on
    // saveWorkout and onSaved.
    return {
        // The prompt is hidden before branching, so it closes on both the save path and the back
        // path.
        showExit.value = false
        // A workout with steps is saved before leaving; an empty one just goes back.
        if (steps.isNotEmpty()) saveWorkout(scope, error, saving, tags, steps, name, sport, desc, editId, onSaved, dirty) else onBack()
    }
}

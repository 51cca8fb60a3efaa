/*
 * Click handler that marks the feedback form as saving, then launches
 * submitActivityFeedbackAndRefresh in the given scope with this activity's rating states.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedbackSaveClick(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val activityId: Long,
    private val rpe: MutableState<Int?>,
    private val legs: MutableState<Int?>,
    private val sore: MutableState<Int?>,
    private val breath: MutableState<Int?>,
    private val existing: MutableState<ApiClient.ActivityFeedback?>,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before launch, so the saving flag is already true when this call returns, even if
        // the submit coroutine hasn't run yet.
        saving.value = true
        // The MutableState holders themselves are passed, not their values, so
        // submitActivityFeedbackAndRefresh can read and update them.
        scope.launch { submitActivityFeedbackAndRefresh(activityId, rpe, legs, sore, breath, existing, saving, editing) }
    }
}

/*
 * Callback that starts editing stored feedback by copying its four ratings into the editable state
 * holders.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal class FeedbackEditAction(
    private val ev: ApiClient.ActivityFeedback,
    private val rpe: MutableState<Int?>,
    private val legs: MutableState<Int?>,
    private val sore: MutableState<Int?>,
    private val breath: MutableState<Int?>,
    private val editing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rpe.value = ev.rpe
        legs.value = ev.legHeaviness
        sore.value = ev.soreness
        breath.value = ev.breathingStrain
        // Edit mode turns on last, after the fields already hold the stored ratings.
        editing.value = true
    }
}

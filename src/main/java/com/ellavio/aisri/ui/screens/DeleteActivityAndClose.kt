/*
 * Deletes an activity through the API, then clears the deleting and confirmation flags once the
 * call returns.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun deleteActivityAndClose(
    tok: String,
    aid: Long,
    onBack: () -> Unit,
    deleting: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>
) {
    val ok = ApiClient.deleteActivity(tok, aid)
    deleting.value = false
    confirmDelete.value = false
    // Navigates back only on success; on failure the screen stays with its dialog dismissed.
    if (ok) onBack()
}

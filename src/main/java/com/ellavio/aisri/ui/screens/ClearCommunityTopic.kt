/*
 * Click handler that passes null to setCommunityTopic, which AllTopicChip reads as the "All"
 * selection.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearCommunityTopic(private val topicState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setCommunityTopic(topicState, null)
    }
}

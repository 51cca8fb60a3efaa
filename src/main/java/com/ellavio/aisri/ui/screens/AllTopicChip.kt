/*
 * Renders the "All" chip of the community topic row. It shows as selected while getCommunityTopic
 * gives null, and clicking it runs a remembered ClearCommunityTopic.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AllTopicChip(private val topicState: MutableState<String?>) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val selected = getCommunityTopic(topicState) == null
        val onClick = remember { ClearCommunityTopic(topicState) }
        TopicChip("All", selected, onClick)
    }
}

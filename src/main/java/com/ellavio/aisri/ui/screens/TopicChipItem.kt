/*
 * Renders one community topic chip. The row index picks a name from ForumStore.topics, the chip
 * shows as selected when getCommunityTopic matches it, and clicking runs SelectCommunityTopic.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ellavio.aisri.data.ForumStore

internal class TopicChipItem(private val topicState: MutableState<String?>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
            val topic = ForumStore.topics[p2]
            val selected = getCommunityTopic(topicState) == topic
            // Keyed on topic so a changed name gets a new handler.
            val onClick = remember(topic) { SelectCommunityTopic(topic, topicState) }
            TopicChip(topic, selected, onClick)
    }
}

/*
 * Renders one chip in the new-thread topic row. The item index picks a name from
 * ForumStore.topics, the chip is selected when it equals the state's topic, and clicking selects
 * it.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ellavio.aisri.data.ForumStore

internal class NewThreadTopicItem(private val topicState: MutableState<String>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
            val topic = ForumStore.topics[p2]
            val selected = getNewThreadTopic(topicState) == topic
            // Keyed on topic so the handler is rebuilt if the index maps to another name.
            val onClick = remember(topic) { SelectNewThreadTopic(topic, topicState) }
            TopicChip(topic, selected, onClick)
    }
}

/*
 * Fills a lazy row with one NewThreadTopicItem per entry of ForumStore.topics. Every item shares
 * the same topic state, and each gets its index as the lookup key.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.ForumStore

internal class NewThreadTopicRow(private val topicState: MutableState<String>) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(ForumStore.topics.size) { NewThreadTopicItem(topicState)(this, it) }
    }
}

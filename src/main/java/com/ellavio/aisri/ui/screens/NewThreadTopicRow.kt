package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance

import com.ellavio.aisri.data.ForumStore

internal class NewThreadTopicRow(private val topicState: MutableState<String>) : (LazyListScope) -> Unit {
    /**
     * The item count is read from ForumStore.topics each time this runs, keeping item indices
     * within its size.
     */
    override fun invoke(lazyRow: LazyListScope) {
        @Suppress("UNCHECKED_CAST")
        lazyRow.items(ForumStore.topics.size, itemContent = composableLambdaInstance(1378132674, true, NewThreadTopicItem(topicState)) as @Composable LazyItemScope.(Int) -> Unit)
    }
}

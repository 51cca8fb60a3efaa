package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ellavio.aisri.data.ForumStore

/**
 * Item content for one topic chip. p2 indexes ForumStore.topics and must lie within its current
 * size.
 */
internal class TopicChipItem(private val topicState: MutableState<String?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var localParam = p4
        sourceInformation(p3, "C78@3410L13,78@3385L38:CommunityForumScreen.kt#dm9nl2")
        // When the caller passed no state for the index, record whether it changed since the last
        // composition.
        if (p4 and 112 == 0) localParam = p4 or (if (p3.changed(p2)) 32 else 16)
        // Skip recomposition when the index is unchanged
        if ((localParam and 721) == 144 && p3.skipping) p3.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(892289136, localParam, -1, "com.ellavio.aisri.ui.screens.CommunityForumScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityForumScreen.kt:77)")
            }
            val topic = ForumStore.topics[p2]
            // Selection compares names, so duplicate topic names would all show as selected at
            // once.
            val selected = getCommunityTopic(topicState) == topic
            p3.startReplaceGroup(1807740353)
            sourceInformation(p3, "CC(remember):CommunityForumScreen.kt#9igjgp")
            // A different topic at the same index rebuilds the handler, so a click never selects a
            // stale topic.
            val changed = p3.changed(topic)
            var onClick = p3.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                onClick = SelectCommunityTopic(topic, topicState)
                p3.updateRememberedValue(onClick)
            }
            p3.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            TopicChip(topic, selected, onClick as () -> Unit, p3, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

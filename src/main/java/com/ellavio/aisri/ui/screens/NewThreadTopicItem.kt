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
 * Topic chip in the new-thread form. p2 indexes ForumStore.topics, and selection compares names
 * with the draft topic.
 */
internal class NewThreadTopicItem(private val topicState: MutableState<String>): Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var localParam = p4
        sourceInformation(p3, "C171@7476L13,171@7451L38:CommunityForumScreen.kt#dm9nl2")
        // With no state from the caller for the index, record whether it differs from last time.
        if ((localParam and 112) == 0) localParam = localParam or (if (p3.changed(p2)) 32 else 16)
        // Skip recomposition when the index is unchanged
        if ((localParam and 721) == 144 && p3.skipping) p3.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(1378132674, localParam, -1, "com.ellavio.aisri.ui.screens.NewThreadComposer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityForumScreen.kt:170)")
            val topic = ForumStore.topics[p2]
            val selected = getNewThreadTopic(topicState) == topic
            p3.startReplaceGroup(-17987107)
            sourceInformation(p3, "CC(remember):CommunityForumScreen.kt#9igjgp")
            // Rebuilds the handler when the topic at this index changes, so a click never picks a
            // stale topic.
            val changed = p3.changed(topic)
            var onClick = p3.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                onClick = SelectNewThreadTopic(topic, topicState)
                p3.updateRememberedValue(onClick)
            }
            p3.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            TopicChip(topic, selected, onClick as () -> Unit, p3, 0)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}

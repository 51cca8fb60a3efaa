package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Item content for the "All" chip, shown as selected exactly when no community topic is set.
 */
internal class AllTopicChip(private val topicState: MutableState<String?>): Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        var localParam = p3
        sourceInformation(p2, "C74@3244L16,74@3212L48:CommunityForumScreen.kt#dm9nl2")
        // Skip recomposition when nothing changed
        if ((localParam and 81 == 16) && p2.skipping) p2.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(1762162841, localParam, -1, "com.ellavio.aisri.ui.screens.CommunityForumScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityForumScreen.kt:74)")
            val selected = getCommunityTopic(topicState) == null
            // The handler captures only topicState, so it is created once when the slot is empty
            // and reused on later recompositions.
            p2.startReplaceGroup(1807735044)
            sourceInformation(p2, "CC(remember):CommunityForumScreen.kt#9igjgp")
            var onClick = p2.rememberedValue()
            if (onClick === Composer.Empty) {
                onClick = ClearCommunityTopic(topicState)
                p2.updateRememberedValue(onClick)
            }
            p2.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            TopicChip("All", selected, onClick as () -> Unit, p2, 390)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}

/*
 * Handles a kudos click on a group feed card: it flips the own-kudos flag and changes the shown
 * count at once, then launches GiveKudosAction, whose result is never read back.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.GroupFeedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

internal class FeedCardKudosClick(
    private val scope: CoroutineScope,
    private val mineState: MutableState<Boolean>,
    private val kudosState: MutableState<Int>,
    private val item: GroupFeedItem,
) : () -> Unit {
    override fun invoke() {
        if (!mineState.value) {
            mineState.value = true; kudosState.value += 1
        } else {
            // Removing is clamped at zero, so a shown count of 0 stays 0 instead of becoming -1.
            mineState.value = false; kudosState.value = (kudosState.value - 1).coerceAtLeast(0)
        }
        scope.launch { GiveKudosAction(item)() }
    }
}

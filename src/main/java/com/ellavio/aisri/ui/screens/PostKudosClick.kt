/*
 * Handles a post kudos click: it flips the own-kudos flag, moves the count by one, then launches
 * PostKudosToggle with the earlier flag.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.FeedPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PostKudosClick(
    private val scope: CoroutineScope,
    private val mineState: MutableState<Boolean>,
    private val countState: MutableState<Int>,
    private val post: FeedPost,
) : () -> Unit {
    override fun invoke() {
        val prev = mineState.value
        // The flag is flipped first so the step follows its new value: not mine at 3 becomes mine
        // at 4.
        mineState.value = !mineState.value; countState.value += if (mineState.value) 1 else -1
        scope.launch { PostKudosToggle(prev, post, mineState, countState)() }
    }
}

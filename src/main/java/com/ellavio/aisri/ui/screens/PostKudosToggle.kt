package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.FeedPost

internal class PostKudosToggle(
    private val prev: Boolean,
    private val post: FeedPost,
    private val mineState: MutableState<Boolean>,
    private val countState: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // r.first is the own-kudos flag and r.second the total. On rollback the count's
        // optimistic ±1 is undone.
        val r = Session.token?.let { ApiClient.postKudos(it, post.id) }
        // Server state wins; without a result both the own-kudos flag and the count are rolled back.
        if (r != null) { mineState.value = r.first; countState.value = r.second } else { mineState.value = prev; countState.value += if (prev) 1 else -1 }
    }
}

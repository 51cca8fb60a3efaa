package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws items[index] as a Bubble. Every bubble gets the same onStartRun.
 */
internal class KuraChatItemContent(private val items: List<ChatMsg>, private val onStartRun: () -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val msg = this.items[index]
        Bubble(msg, this.onStartRun)
    }
}

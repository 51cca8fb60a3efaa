/*
 * Submit handler that calls onPost with the topic, title and body read from their states. Title
 * and body are trimmed, while the topic is passed unchanged.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class PostNewThread(
    private val onPost: (String, String, String) -> Unit,
    private val topicState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onPost(getNewThreadTopic(topicState), getNewThreadTitle(titleState).trim(), getNewThreadBody(bodyState).trim())
    }
}

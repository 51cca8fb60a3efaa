/*
 * Click handler for a community chip that stores its topic name through setCommunityTopic, so that
 * chip shows as selected.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCommunityTopic(private val topicName: String, private val topicState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setCommunityTopic(topicState, topicName)
    }
}

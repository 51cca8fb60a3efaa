/*
 * Click handler that stores its topic name through setNewThreadTopic for the thread being
 * composed.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectNewThreadTopic(private val topicName: String, private val topicState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setNewThreadTopic(topicState, topicName)
    }
}

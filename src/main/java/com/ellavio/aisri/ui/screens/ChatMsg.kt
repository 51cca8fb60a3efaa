/*
 * One chat bubble: its sender side, text, and optional workout label and subtitle.
 */
package com.ellavio.aisri.ui.screens

internal data class ChatMsg(
    val fromMe: Boolean,
    val text: String,
    val workoutLabel: String? = null,
    val workoutSub: String? = null,
)

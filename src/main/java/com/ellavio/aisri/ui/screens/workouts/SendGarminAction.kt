/*
 * Click callback that forwards its stored scope, sending state, id, ctx and sendOpen to the shared
 * send function with a fixed target key.
 */
package com.ellavio.aisri.ui.screens.workouts

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** onClick listener that sends the template to Garmin. */
internal class SendGarminAction(
    private val scope: CoroutineScope,
    private val sending: MutableState<String?>,
    private val id: String,
    private val ctx: Context,
    private val sendOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only this last string argument differs from SendSuuntoAction.
        send(scope, sending, id, ctx, sendOpen, "garmin")
    }
}

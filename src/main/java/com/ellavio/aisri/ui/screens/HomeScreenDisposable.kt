/*
 * Wraps a lifecycle owner and its observer as a Compose DisposableEffect result, so that disposing
 * the effect detaches the observer.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Remove its observer when the screen leaves composition. */
class HomeScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this call the observer would stay registered after the screen leaves.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

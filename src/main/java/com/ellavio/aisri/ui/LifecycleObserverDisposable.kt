/*
 * DisposableEffect result that detaches the observer from the owner's lifecycle when the effect is
 * disposed.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lc: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lc.lifecycle.removeObserver(obs)
}

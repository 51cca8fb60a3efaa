/*
 * Stores each Dynamics value passed to it in the shared Compose state holder.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.Dynamics

internal class DynamicsSetter(val dyn: MutableState<Dynamics?>) : (Dynamics) -> Unit { override fun invoke(it: Dynamics) { dyn.value = it } }

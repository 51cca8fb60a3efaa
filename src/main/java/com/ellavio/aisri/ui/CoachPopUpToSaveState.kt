/*
 * Marks a popUpTo so popped destinations keep their saved state.
 */
package com.ellavio.aisri.ui

import androidx.navigation.PopUpToBuilder

internal object CoachPopUpToSaveState : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}

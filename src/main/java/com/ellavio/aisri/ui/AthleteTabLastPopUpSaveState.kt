/*
 * A popUpTo block that marks the popped entries' state as saved, so a later restoreState can
 * return them.
 */
package com.ellavio.aisri.ui

import androidx.navigation.PopUpToBuilder

internal object AthleteTabLastPopUpSaveState : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}

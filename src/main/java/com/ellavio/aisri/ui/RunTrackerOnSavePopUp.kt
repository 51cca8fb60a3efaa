/*
 * Marks the pop to run as inclusive, which removes the run entry itself, not just the entries
 * above it.
 */
package com.ellavio.aisri.ui

import androidx.navigation.PopUpToBuilder

internal object RunTrackerOnSavePopUp : (PopUpToBuilder) -> Unit {

    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }

}

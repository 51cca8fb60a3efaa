/*
 * Marks the pop to main as inclusive, so the old main entry goes before the new one is pushed.
 */
package com.ellavio.aisri.ui

import androidx.navigation.PopUpToBuilder

internal object SaveRunOnMainPopUp : (PopUpToBuilder) -> Unit {

    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }

}

/*
 * Marks the pop to run_start as inclusive, so run_start itself leaves the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.PopUpToBuilder

internal object RunStartOnRunPopUp : (PopUpToBuilder) -> Unit {

    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }

}

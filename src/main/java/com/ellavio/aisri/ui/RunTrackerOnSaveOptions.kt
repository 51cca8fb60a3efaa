/*
 * Pops up to run before save_run is pushed. RunTrackerOnSavePopUp makes the pop inclusive.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavOptionsBuilder

internal object RunTrackerOnSaveOptions : (NavOptionsBuilder) -> Unit {

    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("run", RunTrackerOnSavePopUp)
    }

}

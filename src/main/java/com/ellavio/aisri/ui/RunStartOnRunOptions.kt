/*
 * Navigation options for the jump to run. They pop back to run_start, and RunStartOnRunPopUp makes
 * that pop inclusive.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavOptionsBuilder

internal object RunStartOnRunOptions : (NavOptionsBuilder) -> Unit {

    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("run_start", RunStartOnRunPopUp)
    }

}

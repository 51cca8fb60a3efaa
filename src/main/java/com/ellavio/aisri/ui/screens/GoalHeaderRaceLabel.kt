/*
 * Uppercases only the first character, so "marathon" becomes "Marathon", and an empty string stays
 * empty.
 */
package com.ellavio.aisri.ui.screens

internal object GoalHeaderRaceLabel : (String) -> CharSequence {
    override fun invoke(it: String) = it.replaceFirstChar { c -> c.uppercase() }
}

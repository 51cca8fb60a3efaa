/*
 * Same capitalizing as the header label: "half" gives "Half", and an empty string gives an empty
 * string.
 */
package com.ellavio.aisri.ui.screens

internal object GoalProgressRaceLabel : (String) -> CharSequence {
    override fun invoke(it: String) = it.replaceFirstChar { c -> c.uppercase() }
}

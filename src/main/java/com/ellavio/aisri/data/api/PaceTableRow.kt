/*
 * Gives one table row an effort string and its list of cell strings.
 */
package com.ellavio.aisri.data.api

data class PaceTableRow(
    val effort: String,
    val cells: List<String>
)

/*
 * Pairs a list of header strings with a list of table rows.
 */
package com.ellavio.aisri.data.api

data class PaceTableGroup(
    val headers: List<String>,
    val rows: List<PaceTableRow>
)

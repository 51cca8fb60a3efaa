/*
 * Describes one step by its kind and summary text; paceLabel may be null, and recovery defaults to
 * null when it is omitted.
 */
package com.ellavio.aisri.data.api

data class StructStep(
    val kind: String,
    val summary: String,
    val paceLabel: String?,
    val recovery: String? = null
)

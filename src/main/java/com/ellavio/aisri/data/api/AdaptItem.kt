/*
 * Holds one labelled entry with a status and a detail, all non-null strings.
 */
package com.ellavio.aisri.data.api

data class AdaptItem(
    val label: String,
    val status: String,
    val detail: String
)

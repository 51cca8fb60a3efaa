/*
 * Pairs a key and label with an optional time and date.
 */
package com.ellavio.aisri.data.api

data class PersonalBest(
    val key: String,
    val label: String,
    val time: String?,
    val date: String?,
)

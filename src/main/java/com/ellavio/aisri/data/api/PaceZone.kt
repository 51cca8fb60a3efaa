/*
 * Describes a single zone by key, label, description and pace, all strings.
 */
package com.ellavio.aisri.data.api

data class PaceZone(
    val key: String,
    val label: String,
    val desc: String,
    val pace: String
)

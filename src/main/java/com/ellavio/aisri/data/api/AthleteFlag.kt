/*
 * Immutable value holding a flag's level, code and message as strings.
 */
package com.ellavio.aisri.data.api

data class AthleteFlag(
    val level: String,
    val code: String,
    val msg: String,
)

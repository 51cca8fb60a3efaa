/*
 * Pairs a label with a time, both held as plain strings.
 */
package com.ellavio.aisri.data.api

data class RaceEquivalent(val label: String, val time: String)

/*
 * Holds one dated sample of tss, ctl, atl and tsb as doubles.
 */
package com.ellavio.aisri.data.api

data class LoadPoint(
    val date: String,
    val tss: Double,
    val ctl: Double,
    val atl: Double,
    val tsb: Double
)

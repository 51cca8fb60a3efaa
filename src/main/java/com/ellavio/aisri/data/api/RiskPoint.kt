/*
 * Holds one dated risk score together with its level label.
 */
package com.ellavio.aisri.data.api

data class RiskPoint(val date: String, val score: Int, val level: String)

/*
 * One labelled value band listed in an InfoContent explainer's ranges.
 */
package com.ellavio.aisri.data

/**
 * quality defaults to "good" when omitted.
 */
data class InfoRange(val range: String, val label: String, val description: String, val quality: String = "good")

/*
 * Immutable recovery record: a hasData flag plus optional device fields, each defaulting to null.
 */
package com.ellavio.aisri.data.api

data class HomeRecovery(
    val hasData: Boolean,
    val devicePct: Int? = null,
    val deviceLevel: String? = null,
    val source: String? = null,
    val date: String? = null
)

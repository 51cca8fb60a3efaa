/*
 * Immutable training-status record: a hasData flag with status, date and device fields defaulting
 * to null.
 */
package com.ellavio.aisri.data.api

data class HomeTrainingStatus(
    val hasData: Boolean,
    val status: String? = null,
    val date: String? = null,
    val deviceStatus: String? = null,
    val deviceSource: String? = null
)

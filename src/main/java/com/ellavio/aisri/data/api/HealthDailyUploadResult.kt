/*
 * Holds the outcome of a daily health upload as a success flag and per-record counts.
 */
package com.ellavio.aisri.data.api

data class HealthDailyUploadResult(
    val ok: Boolean,
    val received: Int,
    val stored: Int,
    val skipped: Int,
    val failed: Int,
    val readinessTouched: Boolean = false,
    val rejectedFields: Int = 0,
)

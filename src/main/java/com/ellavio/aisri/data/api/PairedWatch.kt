/*
 * Identifies one paired watch by id; its timestamps, label and status default to null.
 */
package com.ellavio.aisri.data.api

data class PairedWatch(
    val id: Long,
    val linkedAt: String? = null,
    val lastSeenAt: String? = null,
    val deviceLabel: String? = null,
    val status: String? = null
)

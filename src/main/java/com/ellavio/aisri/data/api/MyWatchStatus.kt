/*
 * Reports the connection flag with a count, timestamps and paired watches, all optional.
 */
package com.ellavio.aisri.data.api

data class MyWatchStatus(
    val connected: Boolean,
    val count: Int = 0,
    val linkedAt: String? = null,
    val lastSeenAt: String? = null,
    val watches: List<PairedWatch> = emptyList()
)

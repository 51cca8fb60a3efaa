/*
 * Describes one inbox entry whose body and deep link may be absent.
 */
package com.ellavio.aisri.data.api

data class InboxEvent(
    val id: String,
    val type: String,
    val title: String,
    val body: String?,
    val createdAt: String,
    val read: Boolean,
    val deepLink: String?,
)

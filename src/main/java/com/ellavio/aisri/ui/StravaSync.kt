/*
 * Calls ApiClient.syncStrava with the stored token and swallows any exception it throws.
 */
package com.ellavio.aisri.ui

import com.ellavio.aisri.data.api.ApiClient

internal class StravaSync(private val tok: String) { suspend fun sync() { runCatching { ApiClient.syncStrava(tok) } } }

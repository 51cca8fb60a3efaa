/*
 * Builds a deferred call that fetches the home metrics body when invoked.
 */
package com.ellavio.aisri.data.api

internal fun homeMetricsRequest(token: String): () -> String = { ApiClient.request("GET", "/profile/home/metrics", null, token) }

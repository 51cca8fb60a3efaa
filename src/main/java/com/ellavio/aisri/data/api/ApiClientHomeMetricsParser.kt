/*
 * Turns a raw body into HomeMetrics, and malformed JSON throws JSONException.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal val homeMetricsParser: (String) -> HomeMetrics = { raw -> ApiClient.parseHomeMetrics(JSONObject(raw)) }

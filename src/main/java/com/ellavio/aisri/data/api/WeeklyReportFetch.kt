package com.ellavio.aisri.data.api

import org.json.JSONObject

/** GET /coach-kura/weekly-report → `{ "text": ... }`. */
suspend fun weeklyReportFetch(token: String): String =
    JSONObject(ApiClient.request("GET", "/coach-kura/weekly-report", token = token)).optString("text")

package com.ellavio.aisri.data.api

// Raw GET /profile/dynamics for the given number of days; parsed by parseDynamics.
fun dynamicsRequest(days: Int, token: String?): String =
    ApiClient.request("GET", "/profile/dynamics?days=$days", null, token)

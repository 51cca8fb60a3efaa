package com.ellavio.aisri.data.api

    /** GET /profile/training-paces. */
    internal fun trainingPacesRequest(token: String): () -> String = { ApiClient.request("GET", "/profile/training-paces", null, token) }

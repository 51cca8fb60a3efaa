/*
 * Filter option lists decoded by Moshi; ageBands reads the age_bands key.
 */
package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

data class CommunityFilters(
    val genders: List<String>,
    @Json(name = "age_bands") val ageBands: List<String>,
    val countries: List<String>,
)

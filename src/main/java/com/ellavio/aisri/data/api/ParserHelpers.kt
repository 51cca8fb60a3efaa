package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Render a km value without a spurious ".0". */
internal fun trim(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/** Missing / null / blank JSON string fields treated as absent (Android org.json has no optStringOrNull). */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * This reads through optDouble, so 72.9 becomes 72 by truncation, and non-numeric values give NaN
 * and map to null.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }?.toInt()

/**
 * It uses the same absent, null and non-numeric rules as optIntOrNull but keeps the fraction.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/** Two-argument forms of the helpers above, as the parsers call them (own JVM names: same signature). */
@JvmName("optStringOrNull2") internal fun optStringOrNull(o: JSONObject, key: String): String? = o.optStringOrNull(key)
@JvmName("optIntOrNull2") internal fun optIntOrNull(o: JSONObject, key: String): Int? = o.optIntOrNull(key)
@JvmName("optDoubleOrNull2") internal fun optDoubleOrNull(o: JSONObject, key: String): Double? = o.optDoubleOrNull(key)
